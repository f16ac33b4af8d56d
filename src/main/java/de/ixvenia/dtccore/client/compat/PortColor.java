package de.ixvenia.dtccore.client.compat;

/**
 * Helpers for packed {@code 0xAARRGGBB} colours.
 */
public final class PortColor {
    private PortColor() {
    }

    /** Swaps the red and blue bytes of a packed colour. */
    public static int swapRedBlue(int color) {
        // 0xFF112233 becomes 0xFF332211; alpha and green stay in place.
        return (color & 0xFF00FF00) | ((color & 0x00FF0000) >> 16) | ((color & 0x000000FF) << 16);
    }

    public static float alpha(int color) {
        // Unsigned shift keeps the result in 0..1 when the alpha top bit is set.
        return (color >>> 24) / 255.0f;
    }

    public static float red(int color) {
        return (color >> 16 & 0xFF) / 255.0f;
    }

    public static float green(int color) {
        return (color >> 8 & 0xFF) / 255.0f;
    }

    public static float blue(int color) {
        return (color & 0xFF) / 255.0f;
    }
}
