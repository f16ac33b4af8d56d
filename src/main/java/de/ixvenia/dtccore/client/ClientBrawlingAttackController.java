/*
 * Replaces the vanilla attack with a timed punch when the player is bare-handed (both hands empty)
 * or holds a TieredBrawlingItem in the main hand, but only on entity hits and misses.
 * onAttackInput cancels the attack key event and starts a punch. tick advances the punch, lands
 * one hit at its impact tick if the target is still in reach, and chains a new punch while the
 * attack key stays held. All state is static and shared: the active punch, the light-start
 * sequence counter, and a hand whose swing visual is held at zero after cancelForHeavyAttack.
 * visualProgress lets rendering use the punch's own progress in place of vanilla swing progress.
 */
package de.ixvenia.dtccore.client;

import de.calsator.neofab.neoforge.client.event.InputEvent;
import de.calsator.neofab.neoforge.client.network.ClientPacketDistributor;
import de.ixvenia.dtccore.blockhp.MeleeReference;
import de.ixvenia.dtccore.blockhp.MeleeReferences;
import de.ixvenia.dtccore.combat.MeleeCadenceService;
import de.ixvenia.dtccore.combat.ZombieMeleeTargeting;
import de.ixvenia.dtccore.item.TieredBrawlingItem;
import de.ixvenia.dtccore.network.BrawlingLightStartPayload;
import de.ixvenia.dtccore.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public final class ClientBrawlingAttackController {
    /**
     * The punch in progress, or null when idle; only one exists at a time, because a new punch
     * starts only while this is null.
     */
    private static ActivePunch active;
    /**
     * Pre-incremented before each light-start payload, so the first sequence sent is 1.
     */
    private static int nextLightSequence;
    /**
     * Set by cancelForHeavyAttack: this hand's swing visual reads as zero until
     * suppressedVisualTicks counts down to zero in tick.
     */
    private static InteractionHand suppressedHand;
    private static int suppressedVisualTicks;

    private ClientBrawlingAttackController() {
    }

    public static void onAttackInput(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack() || event.isCanceled()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (!canControl(minecraft)) {
            return;
        }
        // While the block-attack controller has a swing, the click is swallowed entirely so the
        // two swings never overlap.
        if (ClientBlockAttackController.hasActiveSwing()) {
            event.setSwingHand(false);
            event.setCanceled(true);
            return;
        }
        ItemStack weapon = minecraft.player.getMainHandItem();
        // A null mode means neither bare hands nor a brawling weapon, so the attack is left to
        // vanilla.
        AttackMode mode = currentMode(minecraft);
        if (mode == null) {
            return;
        }
        HitResult hit = selectedHit(minecraft, mode);
        HitResult.Type targetType = hit == null ? null : hit.getType();
        if (!shouldInterceptAttack(true, targetType)) {
            return;
        }
        // The event is cancelled even while a punch is running, so extra clicks during a punch
        // neither swing nor attack.
        event.setSwingHand(false);
        event.setCanceled(true);
        if (active == null) {
            start(minecraft, weapon, mode);
        }
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (!canControl(minecraft)) {
            // Losing control (no level, spectator, using an item) drops every piece of state, so
            // no punch or suppression carries over.
            active = null;
            suppressedHand = null;
            suppressedVisualTicks = 0;
            return;
        }
        if (suppressedVisualTicks > 0 && --suppressedVisualTicks == 0) {
            suppressedHand = null;
        }
        ActivePunch current = active;
        if (current == null) {
            return;
        }
        AttackMode mode = currentMode(minecraft);
        // Switching between bare hands and a brawling item, or to any other item, aborts the punch
        // without landing a hit.
        if (mode != current.mode) {
            active = null;
            return;
        }
        current.elapsed++;
        // Damage is applied once per punch, at the impact tick, against the target under the
        // crosshair at that moment rather than at the click, and only if it is still in reach.
        if (!current.impacted && current.elapsed >= current.impactTick) {
            current.impacted = true;
            Entity target = currentTarget(minecraft, current.mode);
            if (target != null && target.isAttackable() && isInReachAtContact(minecraft, current.mode, target)) {
                minecraft.gameMode.attack(minecraft.player, target);
            }
        }
        if (current.elapsed < current.durationTicks) {
            return;
        }
        active = null;
        // Holding attack chains the next punch in the same mode as soon as the previous one ends,
        // with the hit type checked again.
        if (minecraft.options.keyAttack.isDown() && !ClientBlockAttackController.hasActiveSwing()) {
            ItemStack weapon = minecraft.player.getMainHandItem();
            HitResult next = selectedHit(minecraft, current.mode);
            if (shouldInterceptAttack(true, next == null ? null : next.getType())) {
                start(minecraft, weapon, current.mode);
            }
        }
    }

    private static void start(Minecraft minecraft, ItemStack weapon, AttackMode mode) {
        // A brawling item with no melee reference yields null, and cycleTicks then falls back to
        // the item's attack animation duration.
        MeleeReference reference = mode == AttackMode.BARE
            ? MeleeReferences.FISTS
            : MeleeReferences.forStack(weapon).orElse(null);
        int duration = cycleTicks(reference, weapon.getAttackAnimation().duration(),
            MeleeCadenceService.multiplier(weapon, minecraft.player));
        // Impact lands at about 32% of the cycle, clamped to [2, duration - 2]. For example, 20
        // ticks gives round(6.4) = 6 and 10 ticks gives 3. cycleTicks never returns less than 10,
        // so the bounds never cross.
        int impactTick = Math.max(2, Math.min(duration - 2, (int) Math.round(duration * 0.32)));
        ItemStack offhand = minecraft.player.getOffhandItem();
        // The off hand counts as able to punch when it is empty or holds a brawling item.
        InteractionHand hand = punchHand(minecraft.player.getMainArm(), offhand.isEmpty() || offhand.getItem() instanceof TieredBrawlingItem);
        active = new ActivePunch(mode, hand, duration, impactTick);
        // Only these three knuckle items notify the server with a light-start payload carrying the
        // hand and a fresh sequence number.
        boolean knuckleMelee = weapon.is(ModItems.HAND_WRAPS.get())
            || weapon.is(ModItems.IRON_KNUCKLES.get())
            || weapon.is(ModItems.NETHERITE_KNUCKLES.get());
        if (knuckleMelee) {
            ClientPacketDistributor.sendToServer(
                new BrawlingLightStartPayload(hand, ++nextLightSequence));
        }
        minecraft.player.swing(hand, minecraft.player.getItemInHand(hand).getAttackAnimation(), false);
    }

    /**
     * Same cycle length with no cadence adjustment (factor 1.0).
     */
    static int cycleTicks(MeleeReference reference, int animationDuration) {
        return cycleTicks(reference, animationDuration, 1.0);
    }

    /**
     * Turns attacks per minute into ticks per cycle: ceil(1200 / (apm × factor)), at least 10. For
     * example, 60 apm gives 20 ticks, or 16 with factor 1.25; 150 apm gives 8, which is raised to
     * 10. A factor outside [1.0, 1.25] throws, which would also make start throw.
     */
    static int cycleTicks(MeleeReference reference, int animationDuration, double cadenceFactor) {
        if (!Double.isFinite(cadenceFactor) || cadenceFactor < 1.0 || cadenceFactor > 1.25) {
            throw new IllegalArgumentException("Invalid cadence factor");
        }
        if (reference == null) {
            return Math.max(10, animationDuration);
        }
        return Math.max(10, (int) Math.ceil(1_200.0D / (reference.attacksPerMinute() * cadenceFactor)));
    }

    /**
     * Only entity hits and misses are taken over; block hits are left to
     * vanilla handling.
     */
    static boolean shouldInterceptAttack(boolean brawlingReady, HitResult.Type hitType) {
        return brawlingReady && (hitType == HitResult.Type.ENTITY || hitType == HitResult.Type.MISS);
    }

    /**
     * Punches with the off hand when the main arm is not the left one and the
     * off hand can punch; otherwise with the main hand.
     */
    static InteractionHand punchHand(HumanoidArm mainArm, boolean offhandCanPunch) {
        return mainArm != HumanoidArm.LEFT && offhandCanPunch
            ? InteractionHand.OFF_HAND
            : InteractionHand.MAIN_HAND;
    }

    /**
     * The active punch's hand reports (elapsed + partialTick) / duration. A suppressed hand
     * reports 0 until its countdown ends. Every other case keeps vanilla progress.
     */
    static float visualProgress(InteractionHand hand, float vanillaProgress, float partialTick) {
        ActivePunch current = active;
        if (current != null && hand == current.visualHand) {
            return normalizedProgress(current.elapsed, partialTick, current.durationTicks);
        }
        return hand == suppressedHand && suppressedVisualTicks > 0 ? 0.0F : vanillaProgress;
    }

    /**
     * Stops the punch without an impact and holds its hand at zero for the rest of the cycle, at
     * least one tick. For example, duration 20 with 5 elapsed suppresses for 15 ticks.
     */
    public static void cancelForHeavyAttack() {
        ActivePunch current = active;
        if (current != null) {
            suppressedHand = current.visualHand;
            suppressedVisualTicks = Math.max(1, current.durationTicks - current.elapsed);
            active = null;
        }
    }

    /**
     * A non-finite partialTick counts as 0 and the result is clamped to [0, 1]. For example, 5
     * elapsed with 0.5 partial over 20 ticks gives 0.275. A duration of zero or less reads as
     * finished.
     */
    static float normalizedProgress(int elapsedTicks, float partialTick, int durationTicks) {
        return durationTicks <= 0
            ? 1.0F
            : Math.max(0.0F, Math.min(1.0F, (elapsedTicks + (Float.isFinite(partialTick) ? partialTick : 0.0F)) / durationTicks));
    }

    private static Entity currentTarget(Minecraft minecraft, AttackMode mode) {
        return selectedHit(minecraft, mode) instanceof EntityHitResult entity ? entity.getEntity() : null;
    }

    /**
     * Bare hands use the player's entity interaction range, brawling items a fixed 3.0.
     * ZombieMeleeTargeting chooses between this range and the vanilla hit result.
     */
    private static HitResult selectedHit(Minecraft minecraft, AttackMode mode) {
        double range = mode == AttackMode.BARE
            ? minecraft.player.entityInteractionRange()
            : 3.0;
        return ZombieMeleeTargeting.preferVanilla(minecraft.player, range, minecraft.hitResult);
    }

    /**
     * The target must be alive, attackable, within range and in line of sight. For zombies, a
     * ZombieMeleeTargeting hit point inside range also counts. Brawling reach comes from the
     * weapon's ATTACK_RANGE component, and an item without it never connects.
     */
    private static boolean isInReachAtContact(Minecraft minecraft, AttackMode mode, Entity target) {
        if (target == null || !target.isAlive() || !target.isAttackable()) {
            return false;
        }
        LocalPlayer player = minecraft.player;
        if (mode == AttackMode.BARE) {
            if (player.isWithinEntityInteractionRange(target, 0.0D) && player.hasLineOfSight(target)) {
                return true;
            }
            return target instanceof Zombie zombie
                && ZombieMeleeTargeting.hit(player, zombie, player.entityInteractionRange())
                .filter(hit -> player.isWithinEntityInteractionRange(
                    new AABB(hit.point(), hit.point()), 0.0D))
                .isPresent();
        }
        AttackRange attackRange = player.getMainHandItem().get(DataComponents.ATTACK_RANGE);
        if (attackRange == null) {
            return false;
        }
        if (attackRange.isInRange(player, target.getBoundingBox(), 0.0D) && player.hasLineOfSight(target)) {
            return true;
        }
        return target instanceof Zombie zombie
            && ZombieMeleeTargeting.hit(player, zombie, 3.0)
            .filter(hit -> attackRange.isInRange(player, new AABB(hit.point(), hit.point()), 0.0D))
            .isPresent();
    }

    /**
     * A brawling item in the main hand wins whatever the off hand holds; bare mode needs both
     * hands empty.
     */
    private static AttackMode currentMode(Minecraft minecraft) {
        if (minecraft.player.getMainHandItem().getItem() instanceof TieredBrawlingItem) {
            return AttackMode.BRAWLING;
        }
        return minecraft.player.getMainHandItem().isEmpty() && minecraft.player.getOffhandItem().isEmpty()
            ? AttackMode.BARE
            : null;
    }

    private static boolean canControl(Minecraft minecraft) {
        return minecraft != null && minecraft.level != null && minecraft.player != null
            && minecraft.gameMode != null && !minecraft.player.isSpectator() && !minecraft.player.isUsingItem();
    }

    static boolean hasActivePunch() {
        return active != null;
    }

    private enum AttackMode {
        BARE,
        BRAWLING
    }

    /**
     * Mutable per-punch progress; elapsed and impacted are changed only by tick.
     */
    private static final class ActivePunch {
        private final AttackMode mode;
        private final InteractionHand visualHand;
        private final int durationTicks;
        private final int impactTick;
        private int elapsed;
        private boolean impacted;

        private ActivePunch(AttackMode mode, InteractionHand visualHand, int durationTicks, int impactTick) {
            this.mode = mode;
            this.visualHand = visualHand;
            this.durationTicks = durationTicks;
            this.impactTick = impactTick;
        }
    }
}
