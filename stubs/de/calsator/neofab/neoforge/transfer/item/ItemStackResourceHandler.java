// Stand-in for the loader's ItemStackResourceHandler: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.transfer.item;

/** A resource handler over one item stack. */
public class ItemStackResourceHandler {
    // The slot takes up to 99, and of a resource no more than its own stack size.
    public int getCapacity(ItemResource resource) {
        return resource.isEmpty() ? 99 : Math.min(99, resource.getMaxStackSize());
    }
}
