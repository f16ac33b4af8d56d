/*
 * Passes each move of the stonecutter's shift-click handling to the stonecutter receipt session,
 * together with a supplier for the vanilla move.
 */
package de.ixvenia.dtccore.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.ixvenia.dtccore.crafting.VanillaStonecutterReceiptSession;

import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Hands every move of a shift-click in this menu to the receipt session, which measures the
 * result move of a tracked click and runs the vanilla move unchanged.
 */
@Mixin(StonecutterMenu.class)
abstract class StonecutterMenuReceiptMoveMixin {
    /**
     * Every moveItemStackTo call in quickMoveStack is wrapped, including moves of plain inventory
     * items into the input slot. The stonecutter session must therefore recognize the result move
     * itself.
     */
    @WrapOperation(
            method = "quickMoveStack(Lnet/minecraft/world/entity/player/Player;I)Lnet/minecraft/world/item/ItemStack;",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/inventory/StonecutterMenu;moveItemStackTo(Lnet/minecraft/world/item/ItemStack;IIZ)Z"))
    private boolean dtcCore$resultShiftMove(
            StonecutterMenu menu, ItemStack source, int start, int end, boolean reverse,
            Operation<Boolean> original) {
        // The move runs with unchanged arguments once the session calls the supplier, and its
        // boolean reaches quickMoveStack through the session.
        return VanillaStonecutterReceiptSession.resultShiftMove(menu, source, start, end, reverse,
                () -> original.call(menu, source, start, end, reverse));
    }
}
