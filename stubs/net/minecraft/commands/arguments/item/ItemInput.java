// Stand-in for the game's ItemInput: plain, only what b7_core calls.
package net.minecraft.commands.arguments.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** An item as a command names it. */
public class ItemInput {
    private final Item item;

    public ItemInput(Item item) {
        this.item = item;
    }

    public ItemStack createItemStack(int count) {
        return new ItemStack(item, count);
    }
}
