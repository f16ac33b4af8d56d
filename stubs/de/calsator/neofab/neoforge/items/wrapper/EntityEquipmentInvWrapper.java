// Stand-in for the loader's EntityEquipmentInvWrapper: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.items.wrapper;

/** An entity's equipment slots as an item handler. */
public class EntityEquipmentInvWrapper {
    // Every slot takes up to 99 items.
    public int getSlotLimit(int slot) {
        // The slot is not checked in this stub; NeoForge throws for an index outside the entity's
        // slots.
        return 99;
    }
}
