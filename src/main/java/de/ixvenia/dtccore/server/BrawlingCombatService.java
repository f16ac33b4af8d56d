/*
 * Applies server-side combat rules for brawling weapons and bare fists through four event-bus
 * listeners that register installs. Attack events are cancelled when the target is not really
 * reachable. Bare-hand zombie hits must be the selected view-ray target and in reach of the body
 * or of a hit point. Brawling items need an attack range component and must reach the body with
 * line of sight, or a visible zombie part. Sweeps are turned off for brawling items, a player's
 * direct damage is scaled for paired knuckles or an empty main hand, and damage actually dealt
 * plays a hit sound and crit particles.
 */
package de.ixvenia.dtccore.server;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.living.LivingDamageEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;
import de.calsator.neofab.neoforge.event.entity.player.AttackEntityEvent;
import de.calsator.neofab.neoforge.event.entity.player.SweepAttackEvent;
import de.ixvenia.dtccore.blockhp.MeleeReferences;
import de.ixvenia.dtccore.combat.ZombieMeleeTargeting;
import de.ixvenia.dtccore.item.TieredBrawlingItem;
import de.ixvenia.dtccore.registry.ModItems;
import de.ixvenia.dtccore.registry.ModSounds;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;

public final class BrawlingCombatService {
    /**
     * Applied only when both hands hold knuckles, so 5.0 incoming damage becomes 6.0.
     */
    public static final float DUAL_KNUCKLE_DAMAGE_MULTIPLIER = 1.20F;

    private BrawlingCombatService() {
    }

    /**
     * The listeners are static methods, so nothing happens until this is called.
     */
    public static void register() {
        Bruecke.addListener(NeoForge.EVENT_BUS, BrawlingCombatService::onAttack, AttackEntityEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, BrawlingCombatService::onSweep, SweepAttackEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, BrawlingCombatService::onIncomingDamage, LivingIncomingDamageEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, BrawlingCombatService::onDamageApplied, LivingDamageEvent.Post.class);
    }

    /**
     * Cancelling the event stops the hit. An empty main hand is checked only against zombies, so
     * bare-hand hits on anything else pass untouched.
     */
    private static void onAttack(AttackEntityEvent event) {
        ItemStack stack = event.getEntity().getMainHandItem();
        if (stack.isEmpty() && event.getTarget() instanceof Zombie zombie) {
            Player player = event.getEntity();
            double reach = player.entityInteractionRange();
            // The view ray picks pickable, non-spectator entities within interaction reach.
            // Whatever preferVanilla selects must be this very zombie, otherwise the hit is
            // cancelled.
            var nativeHit = ProjectileUtil.getHitResultOnViewVector(player,
                candidate -> candidate.isPickable() && !candidate.isSpectator(), reach);
            var selected = ZombieMeleeTargeting.preferVanilla(player, reach, nativeHit);
            if (!(selected instanceof EntityHitResult selectedEntity) || selectedEntity.getEntity() != zombie) {
                event.setCanceled(true);
                return;
            }
            // Either the zombie's bounding box is in range, or a point from
            // ZombieMeleeTargeting.hit, tested as a zero-size box, is in range.
            boolean bodyReach = player.isWithinEntityInteractionRange(zombie.getBoundingBox(), 0);
            boolean partReach = ZombieMeleeTargeting.hit(player, zombie, reach)
                .filter(hit -> player.isWithinEntityInteractionRange(new AABB(hit.point(), hit.point()), 0))
                .isPresent();
            if (!bodyReach && !partReach) {
                event.setCanceled(true);
            }
            return;
        }
        // Any other held item, including other weapons, is left to default handling.
        if (!(stack.getItem() instanceof TieredBrawlingItem)) {
            return;
        }

        AttackRange range = stack.get(DataComponents.ATTACK_RANGE);
        // A brawling stack without an attack range component can never hit.
        if (range == null) {
            event.setCanceled(true);
            return;
        }
        boolean nativeHit = range.isInRange(event.getEntity(), event.getTarget().getBoundingBox(), 0.0D)
            && event.getEntity().hasLineOfSight(event.getTarget());
        // Only tried when the native test fails. The 3.0 ray bounds the part search, but the found
        // point must still lie inside the item's own attack range.
        boolean visibleZombiePart = !nativeHit
            && event.getTarget() instanceof Zombie zombie
            && ZombieMeleeTargeting.hit(event.getEntity(), zombie, 3.0D)
            .filter(hit -> range.isInRange(event.getEntity(),
                new AABB(hit.point(), hit.point()), 0.0D))
            .isPresent();
        if (!nativeHit && !visibleZombiePart) {
            event.setCanceled(true);
        }
    }

    /**
     * Brawling items never sweep, so only the clicked target takes damage.
     */
    private static void onSweep(SweepAttackEvent event) {
        if (event.getEntity().getMainHandItem().getItem() instanceof TieredBrawlingItem) {
            event.setSweeping(false);
        }
    }

    /**
     * The player must be both the causing and the direct entity, so a projectile shot by a player
     * is not scaled.
     */
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()
            || !(event.getSource().getEntity() instanceof Player player)
            || event.getSource().getDirectEntity() != player) {
            return;
        }

        // The two scalings cannot stack: dual knuckles need knuckles in the main hand, while the
        // fists factor needs it empty.
        float multiplier = dualWieldDamageMultiplier(player.getMainHandItem(), player.getOffhandItem());
        if (multiplier > 1.0F) {
            event.setAmount(event.getAmount() * multiplier);
        }

        // Bare-hand attacks are scaled to the fists melee reference.
        if (player.getMainHandItem().isEmpty() && event.getSource().is(DamageTypes.PLAYER_ATTACK)) {
            event.setAmount(event.getAmount() * bareHandDamageFactor());
        }
    }

    /**
     * Recomputed on every call from the fists reference with a base of 1.0. It is public so other
     * code can reuse the same factor.
     */
    public static float bareHandDamageFactor() {
        return (float) MeleeReferences.FISTS.entityDamage(1.0, false);
    }

    /**
     * Any mix of iron and netherite knuckles gives 1.20. Knuckles with an empty offhand give 1.0.
     */
    public static float dualWieldDamageMultiplier(ItemStack mainHand, ItemStack offHand) {
        return isKnuckle(mainHand) && isKnuckle(offHand)
            ? DUAL_KNUCKLE_DAMAGE_MULTIPLIER
            : 1.0F;
    }

    /**
     * Hand wraps do not count as knuckles.
     */
    private static boolean isKnuckle(ItemStack stack) {
        return stack.is(ModItems.IRON_KNUCKLES.get()) || stack.is(ModItems.NETHERITE_KNUCKLES.get());
    }

    /**
     * Only the causing entity is checked, not the direct one. Feedback also needs a server level
     * and health damage above zero.
     */
    private static void onDamageApplied(LivingDamageEvent.Post event) {
        if (!(event.getSource().getEntity() instanceof Player player)
            || !(event.getEntity().level() instanceof ServerLevel level)
            || event.getHealthDamage() <= 0.0F) {
            return;
        }

        ItemStack stack = player.getMainHandItem();
        if (!(stack.getItem() instanceof TieredBrawlingItem)) {
            return;
        }

        // Hand wraps get the cloth sound and netherite knuckles the heavy one. Iron knuckles and
        // any other brawling item get the metal sound.
        SoundEvent sound;
        if (stack.is(ModItems.HAND_WRAPS.get())) {
            sound = ModSounds.BRAWLING_CLOTH_HIT.get();
        } else if (stack.is(ModItems.NETHERITE_KNUCKLES.get())) {
            sound = ModSounds.BRAWLING_HEAVY_HIT.get();
        } else {
            sound = ModSounds.BRAWLING_METAL_HIT.get();
        }
        // Pitch is drawn from 0.94 up to but not including 1.06.
        level.playSound(null, event.getEntity().blockPosition(), sound,
            SoundSource.PLAYERS, 0.72F, 0.94F + level.getRandom().nextFloat() * 0.12F);
        // Particles spawn at 58 percent of the target's height: 3 for hand wraps, 5 otherwise.
        level.sendParticles(ParticleTypes.CRIT,
            event.getEntity().getX(), event.getEntity().getY(0.58D), event.getEntity().getZ(),
            stack.is(ModItems.HAND_WRAPS.get()) ? 3 : 5, 0.16D, 0.20D, 0.16D, 0.05D);
    }
}
