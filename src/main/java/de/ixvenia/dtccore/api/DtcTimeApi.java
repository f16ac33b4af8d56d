package de.ixvenia.dtccore.api;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Canonical DTC active-time helpers.
 *
 * <p>DTC uses the overworld game time as one continuous active-time clock for all dimensions.
 * One DTC day is 72,000 active ticks.
 */
public final class DtcTimeApi {
    /** Number of active ticks that make up one DTC day. */
    public static final long ACTIVE_TICKS_PER_DAY = 72_000L;

    private DtcTimeApi() {}

    /** Returns the current active-time value from the overworld clock. */
    public static long activeTicks(MinecraftServer server) {
        if (server == null) throw new IllegalArgumentException("server");
        // All dimensions share the overworld clock, so deadlines stay comparable across levels.
        return server.overworld().getGameTime();
    }

    /** Returns the current active-time value from the server of {@code level}. */
    public static long activeTicks(ServerLevel level) {
        if (level == null) throw new IllegalArgumentException("level");
        return activeTicks(level.getServer());
    }

    /** Number of active ticks contained in one DTC day. */
    public static long activeTicksPerDay() {
        return ACTIVE_TICKS_PER_DAY;
    }

    /**
     * Converts a positive number of DTC days to an active-tick duration.
     *
     * @throws IllegalArgumentException when {@code days} is not positive
     * @throws ArithmeticException when the duration is not representable as {@code long}
     */
    public static long durationForDays(int days) {
        if (days < 1) throw new IllegalArgumentException("days must be positive");
        // For example, 3 days gives 216,000 ticks.
        return Math.multiplyExact(activeTicksPerDay(), days);
    }

    /**
     * Computes a final active-tick deadline from the already observed {@code now} value.
     *
     * <p>Callers that compare several deadlines should read {@link #activeTicks(ServerLevel)} once
     * and pass that same value here.
     */
    public static long deadlineAfterDays(long now, int days) {
        // Negative times are rejected rather than producing a deadline before zero.
        if (now < 0L) throw new IllegalArgumentException("active time cannot be negative");
        // addExact throws instead of wrapping when now is close to Long.MAX_VALUE. For example,
        // now 1,000 and 1 day gives 73,000.
        return Math.addExact(now, durationForDays(days));
    }
}
