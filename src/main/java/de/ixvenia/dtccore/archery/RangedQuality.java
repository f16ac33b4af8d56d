/*
 * Picks a ranged damage multiplier from a tool tier and the weapon. Empty or vanilla weapons and
 * unrecognized items use the tier's own multiplier; recognized non-vanilla bows and crossbows grow
 * linearly with tier number.
 */
package de.ixvenia.dtccore.archery;

import de.ixvenia.dtccore.tier.ToolFamily;
import de.ixvenia.dtccore.tier.ToolTier;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Ranged damage multiplier by tool tier and held weapon. B7Gear bows and crossbows
 * use their own per-tier steps; everything else uses the tier's damage multiplier.
 */
public final class RangedQuality {

    private RangedQuality() {}

    public static double forWeapon(ToolTier tier, ItemStack weapon) {
        // A null or empty stack takes the tier default before family is called.
        if (weapon == null || weapon.isEmpty()
                || weapon.is(Items.BOW) || weapon.is(Items.CROSSBOW)) {
            return tier.damageMultiplier();
        }
        ToolFamily family = DrawControlWeapons.family(weapon);
        if (family == ToolFamily.BOW) {
            // Bows add 7 percent per tier above 1: tier 3 gives (100 + 14) / 100 = 1.14, tier 1
            // gives 1.0.
            return (100 + (tier.number() - 1) * 7) / 100.0;
        }
        if (family == ToolFamily.CROSSBOW) {
            // Crossbows add 8 percent per tier: tier 3 gives 1.16.
            return (100 + (tier.number() - 1) * 8) / 100.0;
        }
        return tier.damageMultiplier();
    }

    public static double forProjectile(ToolTier tier, Projectile projectile) {
        return DrawControlShots.nativeArrow(projectile)
                ? forWeapon(tier, projectile.getWeaponItem())
                : tier.damageMultiplier();
    }

    public static double forReceipt(DrawControlShot shot, Projectile projectile) {
        // The tier comes from the number stored in the shot.
        return forProjectile(ToolTier.byNumber(shot.tier()), projectile);
    }
}
