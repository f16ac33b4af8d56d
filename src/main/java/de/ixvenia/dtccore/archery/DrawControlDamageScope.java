/*
 * Carries a draw-control shot from an arrow's hit, through the nested hurt calls, to the
 * incoming-damage event on the same thread, so the shot's bonus is added at most once. primary
 * opens a capture when the arrow carries a valid receipt. living lets only the first hurt call
 * with the same target, source and amount keep it. incoming binds it to that call's damage
 * container, and apply claims it from the event holding that container and rewrites the amount.
 * Each wrapper saves the previous thread-local value and restores it in finally, so nested scopes
 * unwind in order.
 */
package de.ixvenia.dtccore.archery;

import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;

import java.util.Optional;
import java.util.function.BooleanSupplier;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;

public final class DrawControlDamageScope {
    /**
     * Per-thread current capture; null means damage handled on this thread gets no bonus.
     */
    private static final ThreadLocal<Capture> ACTIVE = new ThreadLocal<>();

    private DrawControlDamageScope() {
    }

    /**
     * One arrow hit: the receipt, the expected target, source object and raw amount, plus the
     * own-damage basis computed at hit time.
     */
    private static final class Capture {
        final Projectile arrow;
        final DrawControlShot shot;
        final Entity target;
        final DamageSource source;
        final float amount;
        final double basis;
        final Gate gate = new Gate();

        Capture(Projectile arrow, DrawControlShot shot, Entity target, DamageSource source, float amount, double basis) {
            this.arrow = arrow;
            this.shot = shot;
            this.target = target;
            this.source = source;
            this.amount = amount;
            this.basis = basis;
        }

        /**
         * Source is compared by identity and amount by exact bit pattern, so a re-created source
         * or any rescaled amount fails; 6.0f against 6.0000005f does not match.
         */
        boolean matches(Entity entity, DamageSource candidate, float value) {
            return target == entity
                    && source == candidate
                    && Float.floatToIntBits(amount) == Float.floatToIntBits(value);
        }
    }

    // Lets a capture be entered once, bound to one damage container and claimed once by that container.
    static final class Gate {
        private boolean entered;
        private boolean bound;
        private boolean used;
        private Object container;

        boolean enter() {
            if (entered) {
                return false;
            }
            entered = true;
            return true;
        }

        /**
         * Succeeds once per capture, only after enter and only with a non-null container.
         */
        boolean bind(Object value) {
            if (!entered || bound || value == null) {
                return false;
            }
            bound = true;
            container = value;
            return true;
        }

        /**
         * Succeeds once, and only for the very object that is still bound.
         */
        boolean claim(Object value) {
            if (used || container == null || value != container) {
                return false;
            }
            used = true;
            return true;
        }

        /**
         * Clears the container but keeps bound and used set, so once the incoming call returns
         * this capture can be neither bound nor claimed again.
         */
        void leave() {
            container = null;
        }
    }

    public static boolean primary(
            Projectile arrow,
            Entity target,
            DamageSource source,
            float amount,
            double speed,
            double base,
            int preCritical,
            BooleanSupplier original
    ) {
        // The outer capture is saved so that a nested hit by another arrow cannot leave its own
        // capture behind.
        Capture previous = ACTIVE.get();
        Optional<DrawControlShot> receipt = DrawControlShots.shot(arrow);
        DrawControlShot shot = receipt.orElse(null);
        // The hit must come straight from the arrow, credit the arrow's owner and strike a living
        // entity in the same level with a finite positive amount.
        Capture use = shot != null
                && target instanceof LivingEntity
                && target.level() == arrow.level()
                && source.getDirectEntity() == arrow
                && source.getEntity() == arrow.getOwner()
                && Float.isFinite(amount)
                && amount > 0f
                ? new Capture(
                        arrow,
                        shot,
                        target,
                        source,
                        amount,
                        DrawControlRules.ownBasis(speed, base, preCritical, amount)
                )
                : null;
        // A null here also hides any outer capture from this hit's damage path.
        ACTIVE.set(use);
        try {
            return original.getAsBoolean();
        } finally {
            restore(previous);
        }
    }

    public static boolean living(
            LivingEntity target,
            DamageSource source,
            float amount,
            BooleanSupplier original
    ) {
        Capture previous = ACTIVE.get();
        // Only the first matching hurt call keeps the capture; nested or unrelated damage sees none.
        ACTIVE.set(previous != null && previous.matches(target, source, amount) && previous.gate.enter() ? previous : null);
        try {
            return original.getAsBoolean();
        } finally {
            restore(previous);
        }
    }

    public static boolean incoming(
            LivingEntity target,
            DamageContainer container,
            BooleanSupplier original
    ) {
        Capture c = ACTIVE.get();
        // Binding happens before the original call so the event fired inside it can claim the
        // container.
        boolean bound = c != null
                && c.matches(target, container.getSource(), container.getOriginalDamage())
                && c.gate.bind(container);
        try {
            return original.getAsBoolean();
        } finally {
            // Only the call that bound clears the container; a failed bind leaves the gate
            // untouched.
            if (bound) {
                c.gate.leave();
            }
        }
    }

    public static void apply(LivingIncomingDamageEvent event) {
        Capture c = ACTIVE.get();
        // The claim is used up before the cancel check, so a canceled event still spends it. The
        // receipt is read again and must equal the captured one, so a receipt removed or changed
        // since the hit gives no bonus.
        if (c == null
                || !c.matches(event.getEntity(), event.getSource(), event.getOriginalAmount())
                || !c.gate.claim(event.getContainer())
                || event.isCanceled()
                || DrawControlShots.shot(c.arrow).filter(c.shot::equals).isEmpty()) {
            return;
        }
        // Starts from the event's current amount, not the original one, so changes made by earlier
        // listeners are multiplied by the quality before basis times rank/10 is added.
        event.setAmount(DrawControlRules.damage(
                event.getAmount(),
                RangedQuality.forReceipt(c.shot, c.arrow),
                c.basis,
                c.shot.rank()
        ));
    }

    /**
     * remove rather than set(null) when nothing was active before.
     */
    private static void restore(Capture previous) {
        if (previous == null) {
            ACTIVE.remove();
        } else {
            ACTIVE.set(previous);
        }
    }
}
