package de.ixvenia.dtccore.api;

import de.ixvenia.dtccore.tier.ToolTier;

/** Tier colors for equipment cosmetics. */
public final class TierPaletteApi {
    public static final String SOURCE_ID = "b7_core:tool_tier";
    public static final int MINIMUM_TIER = 1;
    public static final int MAXIMUM_TIER = 6;

    private TierPaletteApi() {
    }

    /** Returns the ARGB color of the given tier. */
    public static int argbColor(final int tier) {
        // Checked here so an out-of-range tier throws before ToolTier.byNumber sees it.
        requireTier(tier);
        return ToolTier.byNumber(tier).argbColor();
    }

    /** Returns the RGB color of the given tier, without alpha. */
    public static int rgbColor(final int tier) {
        // Clears the alpha byte: 0xFF336699 becomes 0x336699.
        return argbColor(tier) & 0x00FFFFFF;
    }

    private static void requireTier(final int tier) {
        if (tier < MINIMUM_TIER || tier > MAXIMUM_TIER) {
            throw new IllegalArgumentException(
                "tier must be between %d and %d: %d".formatted(
                    MINIMUM_TIER, MAXIMUM_TIER, tier
                )
            );
        }
    }
}
