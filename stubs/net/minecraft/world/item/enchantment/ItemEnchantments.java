// Stand-in for the game's ItemEnchantments: plain, only what b7_core calls.
package net.minecraft.world.item.enchantment;

import java.util.Map;

import net.minecraft.core.Holder;

/** The enchantments on a stack with their levels. */
public record ItemEnchantments(Map<Holder<Enchantment>, Integer> enchantments) {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    public ItemEnchantments {
        enchantments = Map.copyOf(enchantments);
    }

    /** The level of the enchantment, 0 when absent. */
    public int getLevel(Holder<Enchantment> enchantment) {
        return enchantments.getOrDefault(enchantment, 0);
    }

    public boolean isEmpty() {
        return enchantments.isEmpty();
    }
}
