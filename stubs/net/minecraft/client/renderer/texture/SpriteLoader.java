// Stand-in for the game's SpriteLoader: plain, only what b7_core calls.
package net.minecraft.client.renderer.texture;

import java.util.List;
import java.util.concurrent.Executor;

import net.minecraft.resources.Identifier;

/** Loads the sprites of one atlas and stitches them into it. */
public class SpriteLoader {
    private final Identifier location;

    public SpriteLoader(Identifier location) {
        this.location = location;
    }

    /** Lays the sprites out on the atlas; the stand-in draws nothing, so the layout is the sprite list. */
    public Preparations stitch(List<SpriteContents> sprites, int mipLevel, Executor executor) {
        // The executor is never used here; the game's SpriteLoader packs the sprites into atlas
        // regions.
        return new Preparations(location, List.copyOf(sprites), mipLevel);
    }

    /** A stitched atlas, ready to upload. */
    public record Preparations(Identifier atlas, List<SpriteContents> sprites, int mipLevel) {
    }
}
