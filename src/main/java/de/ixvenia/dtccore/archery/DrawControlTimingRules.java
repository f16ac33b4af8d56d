package de.ixvenia.dtccore.archery;

/** Pure bounded DrawControl timing mathematics for bows and crossbows. */
public final class DrawControlTimingRules {

    private DrawControlTimingRules() {}

    /**
     * Only ranks 0 to 5 are accepted. Anything else throws IllegalArgumentException.
     */
    private static int checked(int rank) {
        if (rank < 0 || rank > 5) {
            throw new IllegalArgumentException("Invalid draw-control rank");
        }
        return rank;
    }

    /** Bow draw duration per rank, from vanilla's 20 ticks down to 14 ticks. */
    public static int bowDuration(int rank) {
        return switch (checked(rank)) {
            case 0 -> 20;
            case 1 -> 19;
            case 2 -> 18;
            case 3 -> 16;
            case 4 -> 15;
            case 5 -> 14;
            default -> throw new AssertionError();
        };
    }

    /**
     * Scales elapsed draw ticks to vanilla's 20-tick scale. At rank zero or for
     * non-positive input the incoming value is returned unchanged.
     */
    public static int bowTicks(int elapsed, int rank) {
        // The duration is looked up first, so an invalid rank throws even when elapsed is zero or
        // negative.
        int duration = bowDuration(rank);
        if (elapsed <= 0 || rank == 0) {
            return elapsed;
        }
        // At rank 5, 14 elapsed ticks give 14*20/14 = 20, a full vanilla charge. The long product
        // avoids overflow, and the result is capped at Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, ((long) elapsed * 20L) / duration);
    }

    /**
     * Textbook ceil(nativeTick * 10 / (10 + rank)) in exact integer arithmetic — no
     * floating-point division. Rank zero returns vanilla's value unchanged and the
     * fastest drawable notch is one tick.
     */
    public static int crossbowDuration(int nativeTicks, int rank) {
        checked(rank);
        if (nativeTicks <= 0 || rank == 0) {
            return nativeTicks;
        }
        long denominator = 10L + rank;
        long numerator = (long) nativeTicks * 10L;
        // Ceiling division via (n + d - 1) / d. For 25 native ticks at rank 5: (250 + 14) / 15 =
        // 17. The result is never below 1.
        return (int) Math.max(1L, (numerator + denominator - 1L) / denominator);
    }
}
