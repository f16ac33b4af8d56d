// Stand-in for the loader's LivingEntityEquipmentWrapper: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.transfer.item;

/** A living entity's equipment as resource handlers. */
public class LivingEntityEquipmentWrapper {
    /** One equipment slot. */
    public static class SlotWrapper {
        // The slot takes a resource up to its own stack size, at most 99.
        public int getCapacity(ItemResource resource) {
            return Math.min(99, resource.getMaxStackSize());
        }
    }
}
