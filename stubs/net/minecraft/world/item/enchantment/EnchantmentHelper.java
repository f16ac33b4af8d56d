// Stand-in for the game's EnchantmentHelper: plain, only what b7_core calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    public static int getTagEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        return stack.getTagEnchantments().getLevel(enchantment);
    }
}
