/*
 * Pure rules for a sweeping blow: which weapon references qualify, a rank-based roll, a duration
 * and a hold-window check.
 */
package de.ixvenia.dtccore.api;

public final class SweepingBlowRules {
    private SweepingBlowRules() {
    }

    public static boolean supported(final String reference) {
        return switch (reference == null ? "" : reference) {
            case "wooden_club", "baseball_bat", "steel_club", "stone_sledgehammer",
                 "iron_sledgehammer", "steel_sledgehammer" -> true;
            default -> false;
        };
    }

    public static boolean wins(final int rank, final int roll) {
        // Rank 3 wins on rolls 0 to 29; ranks outside 1 to 5 never win.
        return rank >= 1 && rank <= 5 && roll >= 0 && roll < 100 && roll < rank * 10;
    }

    public static int duration(final int rank) {
        // Rank 1 gives 80 ticks and rank 5 gives 160; any other rank gives 0.
        return rank >= 1 && rank <= 5 ? (rank + 3) * 20 : 0;
    }

    public static boolean holding(
        final long start,
        final int duration,
        final long now,
        final boolean sameDimension
    ) {
        // Only durations that duration() can produce pass. With start 1000 and duration 100, the
        // hold lasts through now 1099 and ends at 1100.
        return sameDimension && start >= 0L && duration >= 80 && duration <= 160
            && duration % 20 == 0 && now >= start && now - start < duration;
    }
}
