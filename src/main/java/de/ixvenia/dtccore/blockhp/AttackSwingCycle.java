package de.ixvenia.dtccore.blockhp;

/** Tick-based cadence of a single attack swing. */
public final class AttackSwingCycle {

    private final BlockAttackTimings.SwingProfile profile;
    private int elapsedTicks;
    private boolean impactEmitted;

    public AttackSwingCycle(BlockAttackTimings.SwingProfile profile) {
        if (profile == null) {
            throw new IllegalArgumentException("profile");
        }
        this.profile = profile;
    }

    /** Advances one tick exactly once and reports the sole impact point of a swing. */
    public TickResult advance() {
        // Once complete, calls stop advancing and never report an impact.
        if (complete()) {
            return new TickResult(false, true, elapsedTicks);
        }
        elapsedTicks++;
        // Impact fires at most once, on the tick equal to impactTick. The profile keeps impactTick
        // within 1 to totalTicks, so it is reached before completion.
        boolean impact = !impactEmitted && elapsedTicks == profile.impactTick();
        if (impact) {
            impactEmitted = true;
        }
        return new TickResult(impact, complete(), elapsedTicks);
    }

    /** Partial ticks may animate, but they never advance impact or swing completion. */
    public float progress(float partialTick) {
        // Clamped to 0 to 1. totalTicks is at least 2, so the division is never by zero.
        return Math.max(0.0F, Math.min(1.0F,
                (elapsedTicks + partialTick) / profile.totalTicks()));
    }

    public boolean complete() {
        return elapsedTicks >= profile.totalTicks();
    }

    public BlockAttackTimings.SwingProfile profile() {
        return profile;
    }

    public record TickResult(boolean impact, boolean complete, int elapsedTicks) {}
}
