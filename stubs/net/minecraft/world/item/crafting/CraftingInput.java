// Stand-in for the game's CraftingInput: plain, only what b7_core calls.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** The stacks of a crafting grid, row by row. */
public final class CraftingInput {
    private final List<ItemStack> items;

    private CraftingInput(List<ItemStack> items) {
        this.items = items;
    }

    public static CraftingInput of(int width, int height, List<ItemStack> items) {
        if (items.size() != width * height) {
            throw new IllegalArgumentException("Grid of " + width + "x" + height + " needs " + width * height + " stacks, got " + items.size());
        }
        // Keeps the whole grid as given; the game's of trims empty border rows and columns first.
        return new CraftingInput(List.copyOf(items));
    }

    public List<ItemStack> items() {
        return items;
    }
}
