/*
 * Stun rules for three sledgehammer ids: chance is 15 per rank for ranks 1 to 5, so rank 3 gives
 * 45.
 */
package de.ixvenia.dtccore.api;

/** Pure deterministic rules for heavy impact stun chance and duration. */
public final class HeavyImpactRules {
    private HeavyImpactRules() {}

    public static boolean supported(String id) {
        return switch (id == null ? "" : id) {
            case "stone_sledgehammer", "iron_sledgehammer", "steel_sledgehammer" -> true;
            default -> false;
        };
    }
    public static int chance(int rank) { return rank < 1 || rank > 5 ? 0 : 15 * rank; }
    public static boolean wins(int rank, int roll) {
        // Roll must be in [0, 100); at rank 3 rolls 0 to 44 win and 45 or more lose.
        return rank >= 1 && rank <= 5 && roll >= 0 && roll < 100 && roll < chance(rank);
    }
    public static int duration(int rank) {
        if (rank >= 1 && rank <= 2) return 80;
        if (rank >= 3 && rank <= 5) return 120;
        return 0;
    }
}
