/*
 * Movement goal that sends a zombie to a scent source and, for carcasses, feeds there. canUse
 * queries ScentApi at a staggered interval and picks an arrival point around the source. start
 * sets a pursuit deadline and requests a path. tick watches for arrival, repaths every 40 ticks,
 * and at the source either waits out an investigation window or calls ScentApi.feed every 20
 * ticks. canContinueToUse enforces the deadlines and re-checks the source through ScentApi.lookup.
 * stop puts the last source on an 80-tick revisit cooldown, so canUse skips it while the cooldown
 * runs. The goal is one instance per zombie, and all of these calls share its fields.
 */
package de.ixvenia.dtccore.ai.scent;

import de.ixvenia.dtccore.api.ScentApi;
import de.ixvenia.dtccore.api.ScentFeedCallback;
import de.ixvenia.dtccore.api.ScentReading;
import de.ixvenia.dtccore.config.ServerConfig;
import de.ixvenia.dtccore.survival.scent.ScentRegistry;
import de.ixvenia.dtccore.survival.scent.ScentType;

import java.util.EnumSet;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.zombie.Zombie;

import org.jspecify.annotations.Nullable;

public final class ScentInvestigateGoal extends Goal {
    /**
     * Upper bound on the per-zombie offset of the first scan, so zombies created on the same tick
     * do not all query together.
     */
    private static final int MAX_INITIAL_SCAN_STAGGER_TICKS = 20;
    private static final int REPATH_INTERVAL_TICKS = 40;
    private static final int SOURCE_VALIDATION_INTERVAL_TICKS = 20;
    private static final int MAX_REPATH_ATTEMPTS = 4;
    /**
     * Walking budget from start until arrival; past it canContinueToUse ends the goal.
     */
    private static final int MAX_PURSUIT_TICKS = 240;
    private static final int INVESTIGATION_TICKS = 40;
    private static final int FEED_INTERVAL_TICKS = 20;
    private static final int MAX_FEED_TICKS = 200;
    /**
     * After stop, the same source id is refused by canUse for this many ticks.
     */
    private static final int SOURCE_REVISIT_COOLDOWN_TICKS = 80;
    private static final double MOVE_SPEED = 1.0D;
    /**
     * Squared distance, so arrival means within 2 blocks of the arrival point.
     */
    private static final double ARRIVAL_DISTANCE_SQUARED = 4.0D;

    private final Zombie zombie;
    private long nextScanTick;
    private long nextValidationTick;
    private long nextRepathTick;
    private long pursuitEndTick;
    private long investigationEndTick;
    private long feedEndTick;
    private long nextFeedTick;
    private long ignoredSourceId;
    private long ignoreUntilTick;
    private int repathAttempts;
    private double arrivalX;
    private double arrivalY;
    private double arrivalZ;
    private boolean arrived;
    private boolean feeding;
    private boolean callbackAbsent;
    private boolean finished;
    private @Nullable ScentReading selected;

    public ScentInvestigateGoal(Zombie zombie) {
        this.zombie = zombie;
        // Only MOVE is claimed, so goals that need other flags can run at the same time.
        this.setFlags(EnumSet.of(Flag.MOVE));
        int staggerTicks = Math.min(MAX_INITIAL_SCAN_STAGGER_TICKS, ServerConfig.scentQueryIntervalTicks());
        // Example: with a 60-tick query interval the stagger is min(20, 60) = 20, and a UUID hash
        // of -7 gives floorMod(-7, 20) = 13, so the first scan is 13 ticks after construction.
        this.nextScanTick = zombie.level().getGameTime() + Math.floorMod(zombie.getUUID().hashCode(), staggerTicks);
    }

    @Override
    public boolean canUse() {
        if (!canInvestigate()) {
            return false;
        }
        ServerLevel level = serverLevel();
        long now = level.getGameTime();
        if (now < this.nextScanTick) {
            return false;
        }
        // The next scan is scheduled before the query, so an empty result still waits a full
        // interval.
        this.nextScanTick = now + ServerConfig.scentQueryIntervalTicks();
        Optional<ScentReading> candidate = ScentApi.query(level, this.zombie.position(), ScentRegistry.MAX_QUERY_RANGE);
        if (candidate.isEmpty()) {
            return false;
        }
        ScentReading reading = candidate.orElseThrow();
        // Ignores the recently abandoned source while its cooldown runs; at the start both fields
        // are 0, so nothing is ignored.
        if (reading.handle().id() == this.ignoredSourceId && now < this.ignoreUntilTick) {
            return false;
        }
        this.selected = reading;
        // The arrival point is fixed at selection and not recomputed when later lookups refresh
        // the reading.
        calculateArrivalOffset(reading);
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        if (this.finished || this.selected == null || !canInvestigate()) {
            return false;
        }
        ServerLevel level = serverLevel();
        long now = level.getGameTime();
        // Pursuit deadline applies only before arrival; after arrival the investigation and
        // feeding timers take over.
        if (!this.arrived && now >= this.pursuitEndTick) {
            return false;
        }
        // Caps a feeding session at MAX_FEED_TICKS after arrival, even while the callback keeps
        // returning CONTINUE.
        if (this.arrived && this.feeding && now >= this.feedEndTick) {
            return false;
        }
        if (now >= this.nextValidationTick) {
            // Re-fetches the source by handle every 20 ticks; if it is gone the goal ends, and
            // otherwise the fresher reading replaces the cached one.
            Optional<ScentReading> current = ScentApi.lookup(level, this.selected.handle());
            if (current.isEmpty()) {
                return false;
            }
            this.selected = current.orElseThrow();
            this.nextValidationTick = now + SOURCE_VALIDATION_INTERVAL_TICKS;
        }
        // Before arrival the goal stays active while navigation is running or repath attempts
        // remain.
        return this.arrived
                || !this.zombie.getNavigation().isDone()
                || this.repathAttempts < MAX_REPATH_ATTEMPTS;
    }

    @Override
    public void start() {
        // canUse may have stored a reading that is no longer usable; marking finished lets
        // canContinueToUse end the goal at once.
        if (this.selected == null || !canInvestigate()) {
            this.finished = true;
            return;
        }
        long now = serverLevel().getGameTime();
        this.arrived = false;
        this.feeding = false;
        this.callbackAbsent = false;
        this.finished = false;
        this.repathAttempts = 0;
        this.pursuitEndTick = now + MAX_PURSUIT_TICKS;
        // Long.MAX_VALUE means the timer is not armed; arrival arms the investigation timer, and a
        // carcass also arms the feed timers.
        this.investigationEndTick = Long.MAX_VALUE;
        this.feedEndTick = Long.MAX_VALUE;
        this.nextFeedTick = Long.MAX_VALUE;
        this.nextValidationTick = now + SOURCE_VALIDATION_INTERVAL_TICKS;
        // Counts as the first of MAX_REPATH_ATTEMPTS. Trace: the path is requested at start and
        // again at +40, +80 and +120; at +160 no more repaths happen, and the goal finishes once
        // navigation is done, all within the 240-tick pursuit budget.
        requestPath(now);
    }

    @Override
    public void tick() {
        // Having an attack target ends the investigation and releases movement right away.
        if (this.zombie.getTarget() != null) {
            this.finished = true;
            this.zombie.getNavigation().stop();
            return;
        }
        ScentReading reading = this.selected;
        if (reading == null) {
            this.finished = true;
            return;
        }
        ServerLevel level = serverLevel();
        long now = level.getGameTime();
        // Arrival is tested every tick, because requiresUpdateEveryTick makes tick run every game
        // tick.
        if (!this.arrived && this.zombie.position().distanceToSqr(this.arrivalX, this.arrivalY, this.arrivalZ) <= ARRIVAL_DISTANCE_SQUARED) {
            this.arrived = true;
            this.zombie.getNavigation().stop();
            this.investigationEndTick = now + INVESTIGATION_TICKS;
            // Only carcasses arm feeding, and the first feed attempt happens on the arrival tick.
            if (reading.type() == ScentType.CARCASS) {
                this.feedEndTick = now + MAX_FEED_TICKS;
                this.nextFeedTick = now;
            }
        }
        if (this.arrived) {
            tickAtSource(level, reading, now);
            return;
        }
        if (now >= this.nextRepathTick) {
            if (this.repathAttempts >= MAX_REPATH_ATTEMPTS) {
                // With attempts used up, the goal waits for the last path to finish before giving
                // up.
                if (this.zombie.getNavigation().isDone()) {
                    this.finished = true;
                }
                return;
            }
            requestPath(now);
        }
    }

    @Override
    public void stop() {
        // Also releases navigation when the goal is interrupted from outside.
        this.zombie.getNavigation().stop();
        ScentReading previous = this.selected;
        if (previous != null) {
            // Records the source so canUse will not pick it again during the cooldown.
            this.ignoredSourceId = previous.handle().id();
            this.ignoreUntilTick = this.zombie.level().getGameTime() + SOURCE_REVISIT_COOLDOWN_TICKS;
        }
        this.selected = null;
        this.arrived = false;
        this.feeding = false;
        this.callbackAbsent = false;
        this.finished = true;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    private void tickAtSource(ServerLevel level, ScentReading reading, long now) {
        // Non-carcass sources, feeding turned off, or no feed callback all fall back to waiting
        // until investigationEndTick.
        if (reading.type() != ScentType.CARCASS || !ServerConfig.zombieFeedingEnabled() || this.callbackAbsent) {
            if (now >= this.investigationEndTick) {
                this.finished = true;
            }
            return;
        }
        if (now < this.nextFeedTick) {
            return;
        }
        this.nextFeedTick = now + FEED_INTERVAL_TICKS;
        Optional<ScentFeedCallback.Result> callbackResult = ScentApi.feed(level, reading.handle(), this.zombie);
        // An empty result means no feed callback handled the source; the goal stops feeding for
        // this visit and investigates for another 40 ticks.
        if (callbackResult.isEmpty()) {
            this.callbackAbsent = true;
            this.feeding = false;
            this.investigationEndTick = now + INVESTIGATION_TICKS;
            return;
        }
        this.feeding = true;
        switch (callbackResult.orElseThrow()) {
            case CONTINUE -> {
                // CONTINUE keeps feeding only until feedEndTick, and canContinueToUse ends the
                // goal on the same condition.
                if (now >= this.feedEndTick) {
                    this.finished = true;
                }
            }
            case SOURCE_DEPLETED, STOP -> this.finished = true;
        }
    }

    private void requestPath(long now) {
        // Increments first, so the attempt counts even if moveTo finds no path.
        this.repathAttempts++;
        this.nextRepathTick = now + REPATH_INTERVAL_TICKS;
        // Reports each path request to the level's scent registry.
        ScentRegistry.forLevel(serverLevel()).recordPathRequest();
        this.zombie.getNavigation().moveTo(this.arrivalX, this.arrivalY, this.arrivalZ, 1, MOVE_SPEED);
    }

    private void calculateArrivalOffset(ScentReading reading) {
        // Mixes the zombie UUID with the source id, so each zombie/source pair gets its own stable
        // spot around the source and several zombies spread out instead of stacking.
        long mixed = this.zombie.getUUID().getMostSignificantBits()
                ^ this.zombie.getUUID().getLeastSignificantBits()
                ^ reading.handle().id() * 0x9E3779B97F4A7C15L;
        mixed ^= mixed >>> 33;
        mixed *= 0xFF51AFD7ED558CCDL;
        mixed ^= mixed >>> 33;
        // The low 16 bits set the angle in [0, 2π]; for example 16384/65535 ≈ 0.25 gives ≈ π/2,
        // which puts the point straight along +Z.
        double angle = ((mixed & 0xFFFFL) / 65535.0D) * Math.PI * 2.0D;
        // The next 8 bits set the radius from 1.15 to 1.90 blocks; for example 255 gives 1.15 +
        // 0.75 = 1.90.
        double radius = 1.15D + (((mixed >>> 16) & 0xFFL) / 255.0D) * 0.75D;
        this.arrivalX = reading.x() + Math.cos(angle) * radius;
        // No vertical offset; only the horizontal position is spread.
        this.arrivalY = reading.y();
        this.arrivalZ = reading.z() + Math.sin(angle) * radius;
    }

    /**
     * Shared gate for canUse and canContinueToUse; config switches are read live, so turning them
     * off ends goals that are already running.
     */
    private boolean canInvestigate() {
        return this.zombie.getTarget() == null
                && ServerConfig.scentSystemEnabled()
                && ServerConfig.zombieScentEnabled()
                && this.zombie.isAlive()
                && !this.zombie.isNoAi()
                && !this.zombie.isPassenger()
                && this.zombie.level() instanceof ServerLevel;
    }

    private ServerLevel serverLevel() {
        return (ServerLevel) this.zombie.level();
    }
}
