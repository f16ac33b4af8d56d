/*
 * Narrows the creative-mode check inside Inventory.add so that a pickup transfer context can
 * switch it off for the stack being added.
 */
package de.ixvenia.dtccore.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import de.ixvenia.dtccore.groundpackage.PickupTransferContext;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * In creative mode the inventory discards what it could not take. A ground package transfer
 * keeps that remainder on the ground instead.
 */
@Mixin(Inventory.class)
abstract class InventoryCreativeDiscardMixin {
    /**
     * Every hasInfiniteMaterials call in add(int, ItemStack) is wrapped. argsOnly picks the stack
     * parameter being added, so the context can judge that exact stack.
     */
    @WrapOperation(
            method = "add(ILnet/minecraft/world/item/ItemStack;)Z",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/player/Player;hasInfiniteMaterials()Z"))
    private boolean dtcCore$keepPackageRemainder(Player player, Operation<Boolean> original,
            @Local(argsOnly = true) ItemStack stack) {
        // Because of the short-circuit, the context is asked only when the player really has
        // infinite materials. When it suppresses the discard, add proceeds as it would for a
        // survival player and leaves the unplaced count in the stack.
        return original.call(player)
                && !PickupTransferContext.suppressesCreativeDiscard((Inventory) (Object) this, stack);
    }
}
