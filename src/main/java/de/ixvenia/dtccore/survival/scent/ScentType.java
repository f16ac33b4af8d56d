/*
 * Each constant pairs a default priority, which ScentSource.create copies into new sources, with
 * an attraction multiplier that scoreAt applies; priorities fall in declaration order, but the
 * multipliers do not.
 */
package de.ixvenia.dtccore.survival.scent;

/** Semantic categories used to weight otherwise identical scents. */
public enum ScentType {
    /**
     * Example: priority 100 gives scoreAt a priority factor of 2.0, and this is multiplied by the
     * 1.35 attraction multiplier.
     */
    BLEEDING_ENTITY(100, 1.35D),
    BLOOD_TRAIL(90, 1.20D),
    CARCASS_PROCESSING(85, 1.15D),
    CARCASS(75, 1.00D),
    OFFAL(70, 1.10D),
    RAW_MEAT(55, 0.85D),
    MEAT_PACKAGE(50, 0.80D),
    BLOODY_HANDS(45, 0.70D),
    NOISE(35, 0.65D);

    private final int defaultPriority;
    private final double attractionMultiplier;

    ScentType(final int defaultPriority, final double attractionMultiplier) {
        this.defaultPriority = defaultPriority;
        this.attractionMultiplier = attractionMultiplier;
    }

    public int defaultPriority() {
        return defaultPriority;
    }

    public double attractionMultiplier() {
        return attractionMultiplier;
    }
}
