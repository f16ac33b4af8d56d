// Stand-in for the loader's ItemStackHandler: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.items;

/** A handler of a fixed number of item stack slots. */
public class ItemStackHandler {
    // Every slot takes up to 99 items.
    public int getSlotLimit(int slot) {
        return 99;
    }
}
