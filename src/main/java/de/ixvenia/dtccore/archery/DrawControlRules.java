/*
 * Pure arithmetic for draw-control ranks: rank-scaled bonuses, a capped own-damage basis and the
 * final damage formula. Invalid inputs yield 0 or the unchanged damage; only a rank outside 0..5
 * throws.
 */
package de.ixvenia.dtccore.archery;

public final class DrawControlRules {
	private DrawControlRules() {
	}

	public static double entityBonus(int rank) {
		checkRank(rank);
		return rank / 10d;
	}

	public static double blockBonus(int rank) {
		checkRank(rank);
		return rank / 5d;
	}

	private static void checkRank(int rank) {
		if (rank < 0 || rank > 5) {
			throw new IllegalArgumentException("draw control rank");
		}
	}

	public static double ownBasis(double speed, double arrowBase, int preCritical, float primary) {
		if (!Double.isFinite(speed) || speed <= 0
				|| !Double.isFinite(arrowBase) || arrowBase <= 0
				|| preCritical <= 0
				|| !Float.isFinite(primary) || primary <= 0) {
			return 0;
		}
		// For example, speed 3.0 and arrowBase 2.5 give ceil(3 × min(2, 2.5)) = 6; with
		// preCritical 7 and primary 9 the result is min(9, 7, 6) = 6.
		double base = Math.ceil(Math.min(Integer.MAX_VALUE, speed * Math.min(2, arrowBase)));
		return Math.min(primary, Math.min(preCritical, base));
	}

	public static float damage(float existing, double quality, double ownBasis, int rank) {
		// The bonus is computed first, so a bad rank throws even when the other inputs would
		// return existing.
		double bonus = entityBonus(rank);
		if (!Float.isFinite(existing)
				|| existing <= 0
				|| !Double.isFinite(quality)
				|| quality < 1.0
				|| quality > 1.5
				|| !Double.isFinite(ownBasis)
				|| ownBasis < 0) {
			return existing;
		}
		// For example, existing 8, quality 1.2, basis 6 and rank 3 give 8 × 1.2 + 6 × 0.3 = 11.4.
		double total = existing * quality + ownBasis * bonus;
		return !Double.isFinite(total) || total > Float.MAX_VALUE ? existing : (float) total;
	}
}
