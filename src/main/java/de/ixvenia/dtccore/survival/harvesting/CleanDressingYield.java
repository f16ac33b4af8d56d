/*
 * Extends the tool-profile yield with a bonus for a confirmed clean-dressing rank.
 */
package de.ixvenia.dtccore.survival.harvesting;

import java.util.Objects;

/** Meat yield adjusted by a clean-dressing rank (0 to 5), capped at 16384. */
public final class CleanDressingYield {
	private CleanDressingYield() {
	}

	public static void requireRank(final int rank) {
		if (rank < 0 || rank > 5) throw new IllegalArgumentException("Invalid clean-dressing rank");
	}

	public static int adjust(final ButcheringTools.Profile tool, final int base, final float freshness, final int confirmedRank) {
		requireRank(confirmedRank);
		Objects.requireNonNull(tool);

		// Rank 0 takes exactly the profile's own yield path.
		if (confirmedRank == 0) return tool.adjustYield(base, freshness);
		if (!tool.suitable() || base <= 0 || !Float.isFinite(freshness) || freshness <= 0.0F) return 0;

		final float existingFactor = tool.category().yieldFactor() * Math.min(1.0F, freshness);
		// The bonus grows linearly up to double at rank 5. For example, base 10 with a fresh
		// knife, a quality multiplier of 1.0 and rank 5 gives 10 × 1 × 1 × 2 = 20.
		final double adjusted = (double)base * tool.quality().yieldMultiplier()
				* existingFactor * (1.0D + confirmedRank / 5.0D);
		return (int)Math.min(16_384L, Math.max(0L, Math.round(adjusted)));
	}
}
