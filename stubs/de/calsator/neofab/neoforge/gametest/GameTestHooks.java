// Stand-in for the loader's GameTestHooks: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.gametest;

public class GameTestHooks {
    // Off unless the start turns game tests on.
    private static boolean gametestEnabled;

    /**
     * Reads a settable flag here; NeoForge checks system properties.
     */
    public static boolean isGametestEnabled() {
        return gametestEnabled;
    }

    public static void setGametestEnabled(boolean enabled) {
        gametestEnabled = enabled;
    }
}
