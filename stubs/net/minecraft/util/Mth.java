// Stand-in for the game's Mth: plain, only what b7_core calls.
package net.minecraft.util;

public class Mth {
    /**
     * Exact Math.sin and Math.cos here; the game reads a precomputed table, so results can differ
     * slightly.
     */
    public static float sin(float radians) {
        return (float) Math.sin(radians);
    }

    public static float cos(float radians) {
        return (float) Math.cos(radians);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** start + delta * (end - start). */
    public static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }

}
