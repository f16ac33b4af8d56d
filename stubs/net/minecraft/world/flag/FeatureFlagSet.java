// Stand-in for the game's FeatureFlagSet: plain, only what b7_core calls.
package net.minecraft.world.flag;

/** The features a level has on; the stand-in knows no optional features, so every set allows everything. */
public final class FeatureFlagSet {
    public static final FeatureFlagSet ALL = new FeatureFlagSet();

    private FeatureFlagSet() {
    }
}
