// Stand-in for the loader's ComponentItemHandler: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.items;

/** A handler of the item stacks stored in an item's data component. */
public class ComponentItemHandler {
    // Every slot takes up to 99 items.
    public int getSlotLimit(int slot) {
        return 99;
    }
}
