// Stand-in for the game's Stats: plain, only what b7_core calls.
package net.minecraft.stats;

import net.minecraft.world.item.Item;

public class Stats {
    public static final StatType<Item> ITEM_PICKED_UP = new StatType<>("picked_up");
}
