/*
 * Turns hold timing into a clamped 0..1 ratio, with non-finite ratios giving 0, and maps a ratio
 * to a point on a square of half-width size.
 */
package de.ixvenia.dtccore.core;

/** Pure hold progress math. */
public final class HoldProgress
{
    private HoldProgress() {}
    public static double clamp(double ratio) { return Double.isFinite(ratio) ? Math.max(0, Math.min(1, ratio)) : 0; }
    public static double interpolate(int ticks, int duration, double received, double partial)
    {
        // Example: ticks 3, duration 10, received 0.2, partial 0.7 gives (3 + 0.5) / 10 = 0.35; a
        // duration of 0 divides by 1 instead.
        return clamp((Math.max(0, ticks) + Math.max(0, partial - received)) / Math.max(1, duration));
    }
    public static float x(double ratio, float size)
    {
        // Top center -> top-right -> bottom-right -> bottom-left -> top-left -> top center.
        double s = clamp(ratio) * 8;
        double value = s <= 1 ? s : s <= 3 ? 1 : s <= 5 ? 4 - s : s <= 7 ? -1 : s - 8;
        return (float)(value * size);
    }
    public static float y(double ratio, float size)
    {
        double s = clamp(ratio) * 8;
        double value = s <= 1 ? -1 : s <= 3 ? s - 2 : s <= 5 ? 1 : s <= 7 ? 6 - s : -1;
        return (float)(value * size);
    }
}
