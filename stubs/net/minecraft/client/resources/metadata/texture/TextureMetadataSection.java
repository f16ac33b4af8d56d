// Stand-in for the game's TextureMetadataSection: plain, only what b7_core calls.
package net.minecraft.client.resources.metadata.texture;

import net.minecraft.client.renderer.texture.MipmapStrategy;

/** The "texture" section of a sprite's metadata. */
public record TextureMetadataSection(boolean blur, boolean clamp, MipmapStrategy mipmapStrategy,
        float alphaCutoffBias) {
}
