// Stand-in for the game's HopperBlockEntity: plain, only what b7_core calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A hopper; the stand-in keeps only its move of a stack into one slot of a container. */
public class HopperBlockEntity extends BlockEntity {
    /**
     * Puts as much of the stack into the slot as the container allows: the whole stack into an
     * empty slot, else onto a matching stack up to its limit. Returns what is left of the stack.
     */
    private static ItemStack tryMoveInItem(Container source, Container destination, ItemStack stack, int slot,
            Direction direction) {
        // Unlike the game, this skips the container's may-place checks, marks nothing changed and
        // sets no hopper cooldown.
        ItemStack present = destination.getItem(slot);
        if (present.isEmpty()) {
            destination.setItem(slot, stack);
            return ItemStack.EMPTY;
        }
        if (ItemStack.isSameItemSameComponents(present, stack)) {
            int moved = Math.min(stack.getCount(), destination.getMaxStackSize(present) - present.getCount());
            if (moved > 0) {
                present.grow(moved);
                stack.shrink(moved);
            }
        }
        return stack;
    }
}
