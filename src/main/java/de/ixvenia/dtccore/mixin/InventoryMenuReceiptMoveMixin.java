/*
 * Sends each move that the player's own inventory menu makes during a shift-click to the craft
 * receipt session's inventory entry point, together with a supplier for the vanilla move.
 */
package de.ixvenia.dtccore.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.ixvenia.dtccore.crafting.VanillaCraftReceiptSession;

import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Hands every move of a shift-click in this menu to the receipt session, which measures the
 * result move of a tracked click and runs the vanilla move unchanged.
 */
@Mixin(InventoryMenu.class)
abstract class InventoryMenuReceiptMoveMixin {
    /**
     * The inventory menu has its own crafting grid, so it shares the craft session but calls
     * inventoryResultShiftMove instead of resultShiftMove. Every moveItemStackTo call in
     * quickMoveStack comes through here, including moves that have nothing to do with crafting.
     */
    @WrapOperation(
            method = "quickMoveStack(Lnet/minecraft/world/entity/player/Player;I)Lnet/minecraft/world/item/ItemStack;",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/inventory/InventoryMenu;moveItemStackTo(Lnet/minecraft/world/item/ItemStack;IIZ)Z"))
    private boolean dtcCore$resultShiftMove(
            InventoryMenu menu, ItemStack source, int start, int end, boolean reverse,
            Operation<Boolean> original) {
        // The same five arguments reach the vanilla move unchanged, and the boolean returned to
        // quickMoveStack is the session's answer.
        return VanillaCraftReceiptSession.inventoryResultShiftMove(menu, source, start, end, reverse,
                () -> original.call(menu, source, start, end, reverse));
    }
}
