/*
 * Accessor interface for reading the mipmap strategy, alpha cutoff bias and additional metadata
 * list of a SpriteContents instance. Callers cast a SpriteContents to this interface to use the
 * generated getters.
 */
package de.ixvenia.dtccore.mixin.client;

import java.util.List;

import net.minecraft.client.renderer.texture.MipmapStrategy;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.server.packs.metadata.MetadataSectionType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Exposes private SpriteContents fields.
@Mixin(SpriteContents.class)
public interface SpriteContentsTextureBudgetAccessor {

    @Accessor("mipmapStrategy")
    MipmapStrategy dtcCore$mipmapStrategy();

    @Accessor("alphaCutoffBias")
    float dtcCore$alphaCutoffBias();

    @Accessor("additionalMetadata")
    List<MetadataSectionType.WithValue<?>> dtcCore$additionalMetadata();
}
