package de.ixvenia.dtccore.core;

/** Eight square segments around the perimeter. */
public final class SquarePerimeter
{
    public static final int SEGMENTS = 8;

    private SquarePerimeter() {}

    public static double clampProgress(double progress)
    {
        return Math.max(0.0, Math.min(1.0, progress));
    }

    public static double segmentFill(double progress, int segment)
    {
        if (segment < 0 || segment >= SEGMENTS) throw new IllegalArgumentException("segment must be 0..7");
        // Example: progress 0.3 gives 2.4. Segments 0 and 1 are full, segment 2 is 0.4, and
        // segments 3 to 7 are 0.
        return Math.max(0.0, Math.min(1.0, clampProgress(progress) * SEGMENTS - segment));
    }

    public static int percent(double progress)
    {
        // A tiny upward bias keeps binary rounding from showing one percent too little.
        return (int) Math.floor(clampProgress(progress) * 100.0 + 1.0e-9);
    }
}
