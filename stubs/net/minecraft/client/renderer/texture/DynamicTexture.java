// Stand-in for the game's DynamicTexture: plain, only what b7_core calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

/** A texture whose pixels the code writes; upload has no GPU to send them to. */
public class DynamicTexture implements AutoCloseable {
    private final Supplier<String> label;
    private final NativeImage pixels;

    public DynamicTexture(Supplier<String> label, int width, int height, boolean clear) {
        this.label = label;
        this.pixels = new NativeImage(NativeImage.Format.RGBA, width, height, clear);
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
    }

    @Override
    public void close() {
        pixels.close();
    }

    @Override
    public String toString() {
        return label.get();
    }
}
