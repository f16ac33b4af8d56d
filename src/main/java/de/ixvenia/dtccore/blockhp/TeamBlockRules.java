/*
 * Helper checks for team mining: which melee references may use it, how a team rank raises damage,
 * and how a damage value becomes whole milli-HP. None of the methods keep state.
 */
package de.ixvenia.dtccore.blockhp;

import org.jspecify.annotations.Nullable;

/** Pure Team-Block support checks and damage rounding. */
final class TeamBlockRules {
    private TeamBlockRules() {
    }

    /**
     * True only for the listed references, compared by identity; null gives false.
     */
    static boolean supported(@Nullable MeleeReference reference) {
        return reference == MeleeReferences.FISTS
                || reference == MeleeReferences.KNUCKLE_WRAPS
                || reference == MeleeReferences.IRON_KNUCKLES
                || reference == MeleeReferences.STEEL_KNUCKLES
                || reference == MeleeReferences.WOODEN_CLUB
                || reference == MeleeReferences.BASEBALL_BAT
                || reference == MeleeReferences.STEEL_CLUB
                || reference == MeleeReferences.PIPE_BATON
                || reference == MeleeReferences.STUN_BATON
                || reference == MeleeReferences.STONE_SLEDGEHAMMER
                || reference == MeleeReferences.IRON_SLEDGEHAMMER
                || reference == MeleeReferences.STEEL_SLEDGEHAMMER
                || reference == MeleeReferences.BONE_KNIFE
                || reference == MeleeReferences.HUNTING_KNIFE
                || reference == MeleeReferences.MACHETE
                || reference == MeleeReferences.STONE_SPEAR
                || reference == MeleeReferences.IRON_SPEAR
                || reference == MeleeReferences.STEEL_SPEAR
                || reference == MeleeReferences.STONE_AXE
                || reference == MeleeReferences.IRON_FIREAXE
                || reference == MeleeReferences.STEEL_AXE
                || reference == MeleeReferences.IRON_PICKAXE
                || reference == MeleeReferences.STEEL_PICKAXE
                || reference == MeleeReferences.STONE_SHOVEL
                || reference == MeleeReferences.IRON_SHOVEL
                || reference == MeleeReferences.STEEL_SHOVEL
                || reference == MeleeReferences.CLAW_HAMMER
                || reference == MeleeReferences.WRENCH
                || reference == MeleeReferences.SALVAGE_WRENCH;
    }

    /** Adds 20% of the normal-mining basis for ranks 2 to 5. */
    static double append(double current, double normalMining, int rank) {
        // Ranks outside 2 to 5, and non-finite or non-positive inputs, leave current unchanged.
        if (rank < 2 || rank > 5 || !Double.isFinite(current) || current <= 0.0
                || !Double.isFinite(normalMining) || normalMining <= 0.0) return current;
        // For current 3.0, basis 2.5 and rank 3, the result is 3.0 + 0.5 = 3.5; every rank in
        // range adds the same amount.
        double projected = current + normalMining * 0.20;
        return Double.isFinite(projected) ? projected : current;
    }

    /** Scales by the retained armor factor and rounds up to milli-HP; -1 for invalid input. */
    static int milli(double raw, double retained) {
        // Rejects non-finite or non-positive raw and retained values outside 0 to 1.
        if (!Double.isFinite(raw) || raw <= 0.0 || !Double.isFinite(retained)
                || retained < 0.0 || retained > 1.0) return -1;
        // raw 2.0 with retained 0.75 gives 1500. Any valid hit costs at least 1, even with
        // retained 0, and results are capped at Integer.MAX_VALUE before the cast.
        return Math.max(1, (int) Math.min(Integer.MAX_VALUE, Math.ceil(raw * retained * 1_000.0)));
    }
}
