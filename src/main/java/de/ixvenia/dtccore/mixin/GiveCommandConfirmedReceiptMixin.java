/*
 * Routes the give command's inventory insertion through a receipt proof. For a server player, the
 * single Inventory.add call in giveItem is passed to GiveCommandReceiptProof.observe. Along with
 * it go a pre-insert copy of the stack, its count, callbacks that read the live stack and
 * inventory slots, the original add as a callback, and a sink that reports the inserted amount
 * through ConfirmedItemReceipt.
 */
package de.ixvenia.dtccore.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.ixvenia.dtccore.api.ConfirmedItemReceipt;
import de.ixvenia.dtccore.groundpackage.GiveCommandReceiptProof;

import net.minecraft.server.commands.GiveCommand;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(GiveCommand.class)
abstract class GiveCommandConfirmedReceiptMixin {

    /**
     * With require and allow both 1, the mixin fails to apply unless exactly one matching add call
     * exists in giveItem.
     */
    @WrapOperation(
            method = "giveItem(Lnet/minecraft/commands/CommandSourceStack;Lnet/minecraft/commands/arguments/item/ItemInput;Ljava/util/Collection;I)I",
            at = @At(
                    value = "INVOKE",
                    target =
                            "Lnet/minecraft/world/entity/player/Inventory;add(Lnet/minecraft/world/item/ItemStack;)Z"),
            require = 1,
            allow = 1)
    private static boolean dtcCore$confirmedGive(Inventory inventory, ItemStack stack, Operation<Boolean> original) {
        // Inventories whose owner is not a ServerPlayer get the plain add, with no receipt.
        if (!(inventory.player instanceof ServerPlayer player)) return original.call(inventory, stack);
        final ItemStack receipt;
        final int requestedCount;
        try {
            // The copy is taken before the original add runs, so the proof can compare the live
            // stack against its earlier contents and count.
            receipt = stack.copy();
            requestedCount = receipt.getCount();
        } catch (Throwable ignored) {
            // If copying or counting fails, the insertion still happens through the plain add, but
            // no receipt is produced.
            return original.call(inventory, stack);
        }
        // The insertion runs once through the proof, which reports the inserted amount as a confirmed receipt.
        return GiveCommandReceiptProof.observe(
                receipt,
                requestedCount,
                stack::getCount,
                () -> stack.isEmpty()
                        || ItemStack.isSameItemSameComponents(receipt, stack),
                inventory::getItem,
                ItemStack::getCount,
                ItemStack::isSameItemSameComponents,
                () -> original.call(inventory, stack),
                actual -> ConfirmedItemReceipt.confirmedInventoryInsert(
                        player, receipt, actual)
        );
    }
}
