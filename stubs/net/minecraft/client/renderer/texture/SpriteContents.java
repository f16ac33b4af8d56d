// Stand-in for the game's SpriteContents: plain, only what b7_core calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.client.resources.metadata.texture.TextureMetadataSection;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.metadata.MetadataSectionType;

/**
 * One sprite before stitching: its name, frame size and image, plus its metadata. The private
 * field names are the ones b7_core's accessor mixin reads.
 */
public class SpriteContents implements AutoCloseable {
    private final Identifier name;
    private final int width;
    private final int height;
    private final NativeImage originalImage;
    private final boolean animated;
    private final MipmapStrategy mipmapStrategy;
    private final float alphaCutoffBias;
    private final List<MetadataSectionType.WithValue<?>> additionalMetadata;

    public SpriteContents(Identifier name, FrameSize frameSize, NativeImage image, Optional<?> animation,
            List<MetadataSectionType.WithValue<?>> additionalMetadata,
            Optional<TextureMetadataSection> textureMetadata) {
        this.name = name;
        this.width = frameSize.width();
        this.height = frameSize.height();
        this.originalImage = image;
        // Only whether animation metadata exists is kept; the game builds the frame animation from
        // it.
        this.animated = animation.isPresent();
        this.mipmapStrategy = textureMetadata.map(TextureMetadataSection::mipmapStrategy).orElse(null);
        this.alphaCutoffBias = textureMetadata.map(TextureMetadataSection::alphaCutoffBias).orElse(0.0F);
        this.additionalMetadata = List.copyOf(additionalMetadata);
    }

    public Identifier name() {
        return name;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public boolean isAnimated() {
        return animated;
    }

    /** The full source image (all frames); the loader's bridge reads it. */
    public NativeImage getOriginalImage() {
        return originalImage;
    }

    @Override
    public void close() {
        originalImage.close();
    }
}
