/*
 * Computes harvest counts and experience for three materials. count adds a bonus in fifths of the
 * base count, and a 0..4 draw settles the remainder; experience scales per-item hundredths by
 * count and a rank factor.
 */
package de.ixvenia.dtccore.harvest;

/** Constants, exact count rounding, and centi-XP formula. */
public final class NaturalHarvestRules {
    public enum Material {
        COAL(1, 600),
        RAW_IRON(1, 160),
        PAPER(2, 400);

        final int baseCount;
        final int xpHundredths;

        Material(int baseCount, int xpHundredths) {
            this.baseCount = baseCount;
            this.xpHundredths = xpHundredths;
        }
    }

    private NaturalHarvestRules() {
    }

    /**
     * Example: PAPER at rank 3 gives a numerator of 6, so the count is 2 + 1, plus one more when
     * fifthDraw is 0, which yields 4, else 3.
     */
    public static int count(Material material, int rank, int fifthDraw) {
        if (material == null || rank < 0 || rank > 5 || fifthDraw < 0 || fifthDraw > 4) {
            throw new IllegalArgumentException("Invalid natural harvest count input");
        }
        final var numerator = material.baseCount * rank;
        return material.baseCount + numerator / 5 + (fifthDraw < numerator % 5 ? 1 : 0);
    }

    public static long experience(Material material, int deliveredCount, int resourceRank) {
        if (material == null || deliveredCount < 1 || deliveredCount > material.baseCount * 2
                || resourceRank < 0 || resourceRank > 5) {
            return 0;
        }
        // The scale is 1000 at rank 0, then 900, 825, 750, 675 and 600. Example: RAW_IRON, count
        // 2, rank 1 gives 160*2*900/100000 = 2 after truncation.
        final var scale = resourceRank == 0 ? 1000 : 900 - (resourceRank - 1) * 75;
        return (long) material.xpHundredths * deliveredCount * scale / 100_000;
    }
}
