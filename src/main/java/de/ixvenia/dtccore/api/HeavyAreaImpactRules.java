package de.ixvenia.dtccore.api;

/** Pure rank mapping for the secondary area impact of ranks 3 to 5. */
public final class HeavyAreaImpactRules {
    private HeavyAreaImpactRules() {}

    public static boolean supported(String normalizedId) { return HeavyImpactRules.supported(normalizedId); }
    public static float halfExtent(int rank) {
        // Ranks outside 3 to 5 get no area.
        return switch (rank) { case 3, 4 -> 1.3F; case 5 -> 1.4F; default -> 0F; };
    }
    public static int chance(int rank) {
        return switch (rank) { case 3 -> 20; case 4 -> 35; case 5 -> 50; default -> 0; };
    }
    /** Draw must be a finite value in [0, 1). */
    public static boolean wins(int rank, float draw) {
        // The comparison is inclusive. At rank 4, draw 0.34 wins and draw 0.36 loses. Ranks
        // outside 3 to 5 never win.
        return chance(rank) > 0 && Float.isFinite(draw) && draw >= 0F && draw < 1F && 100F * draw <= chance(rank);
    }
    /**
     * Every winning rank gets 80 ticks.
     */
    public static int duration(int rank) { return chance(rank) > 0 ? 80 : 0; }
}
