// Stand-in for the game's TextureSetup: plain, only what b7_core calls.
package net.minecraft.client.gui.render;

/** The textures a GUI element samples; the stand-in only knows "none". */
public final class TextureSetup {
    private static final TextureSetup NO_TEXTURE = new TextureSetup();

    private TextureSetup() {
    }

    public static TextureSetup noTexture() {
        return NO_TEXTURE;
    }
}
