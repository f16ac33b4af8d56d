/*
 * Declares two item data components under the minecraft namespace, a stack size limited to 1
 * through 20000 and a max damage, plus helpers for max damage. setMaxDamage stores only values
 * that differ from the item's m_41462_, and maxDamage falls back to getMaxDamage(stack) when
 * nothing is stored.
 */
package de.ixvenia.dtccore.port;

import com.mojang.serialization.Codec;

import de.ixvenia.dtccore.port201.DataComponentType;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class VanillaComponents {
    public static final DataComponentType<Integer> MAX_STACK_SIZE = DataComponentType.builder()
            .persistent(Codec.intRange(1, 20000))
            .build(new ResourceLocation("minecraft", "max_stack_size"));
    public static final DataComponentType<Integer> MAX_DAMAGE = DataComponentType.builder()
            .persistent(ExtraCodecs.f_144629_)
            .build(new ResourceLocation("minecraft", "max_damage"));

    private VanillaComponents() {
    }

    public static int vanillaMaxStackSize(Item item) {
        return item.m_41459_();
    }

    // Drops the override when it equals the item's default max damage.
    public static void setMaxDamage(ItemStack stack, int maxDamage) {
        if (maxDamage == stack.m_41720_().m_41462_()) {
            MAX_DAMAGE.remove(stack);
        } else {
            MAX_DAMAGE.set(stack, maxDamage);
        }
    }

    public static int maxDamage(ItemStack stack) {
        Integer maxDamage = MAX_DAMAGE.get(stack);
        // With no stored override, the item itself supplies the value for this stack.
        return maxDamage != null ? maxDamage : stack.m_41720_().getMaxDamage(stack);
    }
}
