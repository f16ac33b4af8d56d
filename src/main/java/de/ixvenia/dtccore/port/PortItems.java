/*
 * Answers combat questions about an item stack, such as attribute totals, swing animation, attack
 * range, minimum charge, weapon status and wear. It reads data components through
 * ModDataComponents and falls back to defaults or the item's class. The methods are static and
 * hold no state; weapon and isWeapon share one precedence chain, while applyWeaponWear reads only
 * the explicit weapon component.
 */
package de.ixvenia.dtccore.port;

import de.ixvenia.dtccore.port201.DataComponentType;
import de.ixvenia.dtccore.port201.ItemAttributeModifiers;
import de.ixvenia.dtccore.port201.PortStacks;
import de.ixvenia.dtccore.registry.ModDataComponents;

import java.util.Optional;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

public final class PortItems {
    private PortItems() {
    }

    /**
     * Matching entries are applied in list order to a running total that starts at base, so
     * reordering them changes the result. For example, with base 4: ADDITION 2 gives 6,
     * MULTIPLY_BASE 0.5 adds 2 for 8, and MULTIPLY_TOTAL 0.5 adds 4 for 12. With no matches, base
     * comes back unchanged.
     */
    public static double compute(ItemAttributeModifiers modifiers, Attribute attribute, double base, EquipmentSlot slot) {
        double result = base;
        for (ItemAttributeModifiers.Entry entry : modifiers.modifiers()) {
            if (!entry.slot().test(slot) || entry.attribute() != attribute) {
                continue;
            }
            double amount = entry.modifier().m_22218_();
            result += switch (entry.modifier().m_22217_()) {
                case ADDITION -> amount;
                case MULTIPLY_BASE -> amount * base;
                case MULTIPLY_TOTAL -> amount * result;
            };
        }
        return result;
    }

    public static SwingAnimation swingAnimation(ItemStack stack) {
        return ModDataComponents.SWING_ANIMATION.getOrDefault(stack, SwingAnimation.DEFAULT);
    }

    public static AttackRange attackRange(ItemStack stack) {
        return ModDataComponents.ATTACK_RANGE.get(stack);
    }

    public static float minimumAttackCharge(ItemStack stack) {
        return ModDataComponents.MINIMUM_ATTACK_CHARGE.getOrDefault(stack, 0.0f).floatValue();
    }

    /**
     * The default charge of 0 means the stack is never blocked; any other minimum must be reached
     * by the player's value at partialTick.
     */
    public static boolean cannotAttackWithItem(Player player, ItemStack stack, int partialTick) {
        float minimumAttackCharge = minimumAttackCharge(stack);
        return minimumAttackCharge > 0.0f && player.m_36403_(partialTick) < minimumAttackCharge;
    }

    /**
     * The first match wins, checking the explicit component, then the kinetic or piercing
     * components, then the item class. AxeItem is tested before DiggerItem because in Minecraft
     * axes are also diggers.
     */
    public static Optional<Weapon> weapon(ItemStack stack) {
        Weapon explicitWeapon = ModDataComponents.WEAPON.get(stack);
        if (explicitWeapon != null) {
            return Optional.of(explicitWeapon);
        }
        if (ModDataComponents.KINETIC_WEAPON.has(stack) || ModDataComponents.PIERCING_WEAPON.has(stack)) {
            return Optional.of(new Weapon(1));
        }
        Item item = stack.m_41720_();
        if (item instanceof SwordItem || item instanceof TridentItem) {
            return Optional.of(new Weapon(1));
        }
        if (item instanceof AxeItem) {
            return Optional.of(new Weapon(2, 5.0f));
        }
        if (item instanceof DiggerItem) {
            return Optional.of(new Weapon(2));
        }
        return Optional.empty();
    }

    public static boolean isWeapon(ItemStack stack) {
        return weapon(stack).isPresent();
    }

    /**
     * Stacks that count as weapons only through the fallbacks in weapon lose no durability here.
     */
    public static void applyWeaponWear(ItemStack stack, LivingEntity entity) {
        Weapon weapon = ModDataComponents.WEAPON.get(stack);
        if (weapon != null && weapon.itemDamagePerAttack() > 0) {
            PortStacks.hurtAndBreak(stack, weapon.itemDamagePerAttack(), entity, EquipmentSlot.MAINHAND);
        }
    }

    public static <T> Optional<T> patchOf(ItemStack stack, DataComponentType<T> type) {
        return type.patch(stack);
    }
}
