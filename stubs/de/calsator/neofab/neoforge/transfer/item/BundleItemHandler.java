// Stand-in for the loader's BundleItemHandler: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.transfer.item;

/** A resource handler over a bundle's contents. */
public class BundleItemHandler {
    // Each index takes up to 99, and of a resource no more than its own stack size.
    public long getCapacityAsLong(int index, ItemResource resource) {
        return resource.isEmpty() ? 99 : Math.min(99, resource.getMaxStackSize());
    }
}
