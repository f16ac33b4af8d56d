/*
 * Replaces the hopper's insert of a stack into one destination slot with
 * HopperStackTransfer.insert. That call receives the destination, the stack and the slot, plus a
 * callback that runs the vanilla move on whatever stack it is offered.
 */
package de.ixvenia.dtccore.mixin.stack;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.ixvenia.dtccore.inventory.HopperStackTransfer;

import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

import org.spongepowered.asm.mixin.Mixin;

/**
 * A hopper's move of a stack into one slot offers only the bounded amount to the vanilla move
 * and takes from the source what the slot actually gained.
 */
@Mixin(HopperBlockEntity.class)
public abstract class HopperStackTransferMixin {
    @WrapMethod(method = "tryMoveInItem(Lnet/minecraft/world/Container;Lnet/minecraft/world/Container;"
            + "Lnet/minecraft/world/item/ItemStack;ILnet/minecraft/core/Direction;)Lnet/minecraft/world/item/ItemStack;")
    private static ItemStack dtcCore$boundedInsert(Container source, Container destination, ItemStack stack,
            int slot, Direction direction, Operation<ItemStack> original) {
        // The callback keeps source, slot and direction fixed and substitutes only the stack, so
        // the vanilla move sees the same hopper context with the offered amount; insert's result
        // becomes the method's result.
        return HopperStackTransfer.insert(destination, stack, slot,
                offered -> original.call(source, destination, offered, slot, direction));
    }
}
