// Stand-in for the loader's ItemStacksResourceHandler: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.transfer.item;

/** A resource handler over a list of item stacks, one per index. */
public class ItemStacksResourceHandler {
    // Each index takes up to 99, and of a resource no more than its own stack size.
    public int getCapacity(int index, ItemResource resource) {
        return resource.isEmpty() ? 99 : Math.min(99, resource.getMaxStackSize());
    }
}
