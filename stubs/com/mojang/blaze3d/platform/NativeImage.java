// Stand-in for the game's NativeImage: plain, only what b7_core calls.
package com.mojang.blaze3d.platform;

/** An image whose pixels are held in an int array (no native memory in the stand-in). */
public class NativeImage implements AutoCloseable {
    public enum Format {
        RGBA
    }

    /**
     * The format is stored but never read. The game's NativeImage uses it to size each pixel, and
     * its getPixel refuses images that are not RGBA.
     */
    private final Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(Format format, int width, int height, boolean clear) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid image size " + width + "x" + height);
        }
        this.format = format;
        this.width = width;
        this.height = height;
        // A Java array is always zero-filled, whatever clear asks for.
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixel(int x, int y) {
        return pixels()[index(x, y)];
    }

    public void setPixel(int x, int y, int color) {
        pixels()[index(x, y)] = color;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of " + width + "x" + height);
        }
        return y * width + x;
    }

    private int[] pixels() {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated");
        }
        return pixels;
    }

    @Override
    public void close() {
        pixels = null;
    }
}
