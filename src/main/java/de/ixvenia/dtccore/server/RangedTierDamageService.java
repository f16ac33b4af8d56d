/*
 * On the server, this scales damage from a projectile by the ranged quality of the tiered weapon
 * that fired it. Projectiles that already carry a ranged snapshot are left unchanged. Shots marked
 * by DrawControlShots are handed to DrawControlDamageScope instead of being scaled here.
 */
package de.ixvenia.dtccore.server;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;
import de.ixvenia.dtccore.api.SnapshotRangedProjectile;
import de.ixvenia.dtccore.archery.DrawControlDamageScope;
import de.ixvenia.dtccore.archery.DrawControlShots;
import de.ixvenia.dtccore.archery.RangedQuality;
import de.ixvenia.dtccore.tier.TieredToolSystem;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;

public final class RangedTierDamageService {
    private RangedTierDamageService() {
    }

    public static void register() {
        Bruecke.addListener(NeoForge.EVENT_BUS, RangedTierDamageService::onIncomingDamage, LivingIncomingDamageEvent.class);
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()
            || !(event.getSource().getDirectEntity() instanceof Projectile projectile)) {
            return;
        }
        if (projectile instanceof SnapshotRangedProjectile snapshot && snapshot.dtc$hasRangedSnapshot()) {
            return;
        }
        if (DrawControlShots.marked(projectile)) {
            DrawControlDamageScope.apply(event);
            return;
        }
        ItemStack weapon = event.getSource().getWeaponItem();
        // When the damage source names no weapon, the shooter's main hand is used, then the
        // offhand. This is whatever the shooter holds at impact, which may differ from what it
        // held when it shot.
        if ((weapon == null || weapon.isEmpty()) && projectile.getOwner() instanceof LivingEntity shooter) {
            weapon = shooter.getMainHandItem();
            if (weapon.isEmpty()) {
                weapon = shooter.getOffhandItem();
            }
        }
        if (weapon == null || weapon.isEmpty()) return;
        var resolved = TieredToolSystem.resolve(weapon).orElse(null);
        // Weapons with no tier, or in a family that is not ranged, leave the damage amount
        // unchanged.
        if (resolved == null || !resolved.family().ranged()) return;

        double quality = RangedQuality.forProjectile(resolved.tier(), projectile);
        // The quality is a plain multiplier; for example, 6.0 damage with a quality of 1.25
        // becomes 7.5.
        event.setAmount((float) (event.getAmount() * quality));
    }
}
