// Stand-in for the game's RepairItemRecipe: plain, only what b7_core calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Two worn stacks of the same damageable item combine into one with their remaining durability summed. */
public class RepairItemRecipe {
    public static final RepairItemRecipe INSTANCE = new RepairItemRecipe();

    private RepairItemRecipe() {
    }

    public boolean matches(CraftingInput input, Level level) {
        List<ItemStack> pair = pair(input);
        return pair != null && canCombine(pair.get(0), pair.get(1));
    }

    public ItemStack assemble(CraftingInput input) {
        List<ItemStack> pair = pair(input);
        if (pair == null || !canCombine(pair.get(0), pair.get(1))) return ItemStack.EMPTY;
        ItemStack first = pair.get(0);
        ItemStack second = pair.get(1);
        int max = first.getMaxDamage();
        // No repair bonus: max 100 with damage 60 and 70 gives damage 30 here, while the game adds
        // five percent of the maximum and gives 25.
        int remaining = (max - first.getDamageValue()) + (max - second.getDamageValue());
        ItemStack result = new ItemStack(first.getItem());
        result.setDamageValue(Math.max(0, max - remaining));
        return result;
    }

    // Exactly two non-empty stacks, or null.
    private static List<ItemStack> pair(CraftingInput input) {
        List<ItemStack> stacks = new ArrayList<>();
        for (ItemStack stack : input.items()) {
            if (!stack.isEmpty()) stacks.add(stack);
        }
        return stacks.size() == 2 ? stacks : null;
    }

    private static boolean canCombine(ItemStack first, ItemStack second) {
        return first.is(second.getItem()) && first.getCount() == 1 && second.getCount() == 1
                && first.isDamageableItem() && second.isDamageableItem();
    }
}
