// Stand-in for the loader's ItemResource: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.transfer.item;

import net.minecraft.world.item.ItemStack;

/** An item with its data components, without a count: what a resource handler holds and moves. */
public final class ItemResource {
    private final ItemStack stack;

    public ItemResource(ItemStack stack) {
        this.stack = stack.copyWithCount(1);
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    public int getMaxStackSize() {
        return stack.getMaxStackSize();
    }
}
