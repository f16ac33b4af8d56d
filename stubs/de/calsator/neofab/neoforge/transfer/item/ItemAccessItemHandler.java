// Stand-in for the loader's ItemAccessItemHandler: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.transfer.item;

/** A resource handler over the item stacks stored in an item's data component, one per index. */
public class ItemAccessItemHandler {
    // Each index takes up to 99, and of a resource no more than its own stack size.
    public int getCapacity(int index, ItemResource resource) {
        return resource.isEmpty() ? 99 : Math.min(99, resource.getMaxStackSize());
    }
}
