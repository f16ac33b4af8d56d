// Stand-in for the game's ItemLike: plain, only what b7_core calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
