/*
 * Swaps block-atlas sprites for downscaled copies according to the stored TextureBudgetLevel. The
 * public apply filters by atlas and level, then runs shrink on each sprite with throwDeviations
 * set. Any single failure aborts the whole batch: new images are released and the original list
 * comes back. shrink copies the pixels, uses TextureBudget.factor and downscale, writes the result
 * into a freshly allocated image, and wraps it in a new SpriteContents with the original's
 * metadata. The package-level overloads take metadata and allocation as parameters instead of the
 * mixin accessor and native images.
 */
package de.ixvenia.dtccore.client.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import de.calsator.neofab.Bruecke2K;
import de.ixvenia.dtccore.mixin.client.SpriteContentsTextureBudgetAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.client.renderer.texture.MipmapStrategy;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.client.resources.metadata.texture.TextureMetadataSection;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.metadata.MetadataSectionType;

import org.slf4j.Logger;

/**
 * Verkleinert die Sprites des Blockatlas nach der eingestellten {@link TextureBudgetLevel}.
 * Schlaegt dabei etwas fehl, bleibt der Atlas unveraendert.
 */
public final class TextureBudgetApplier {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Nur dieser Atlas wird verkleinert. */
    static final Identifier BLOCK_ATLAS = Identifier.withDefaultNamespace(
            "textures/atlas/blocks.png");

    private TextureBudgetApplier() {
    }

    /** Metadaten des Originalsprites, die der verkleinerte Sprite uebernimmt. */
    record Metadata(MipmapStrategy mipmapStrategy, float alphaCutoffBias,
                    List<MetadataSectionType.WithValue<?>> additional) {
    }

    /** Erzeugt das Zielbild fuer {@link #shrink}. */
    @FunctionalInterface
    interface ImageAllocator {
        /**
         * The returned image is closed by shrink if building the sprite fails; otherwise the new
         * SpriteContents holds it.
         */
        NativeImage allocate(int width, int height);
    }

    static final ImageAllocator NATIVE_ALLOCATOR =
            (width, height) -> new NativeImage(NativeImage.Format.RGBA, width, height, false);

    /**
     * The cast only works while the accessor mixin is applied to SpriteContents. A
     * ClassCastException here falls under the RuntimeException handling in shrink and apply.
     */
    private static Metadata accessorMetadata(SpriteContents contents) {
        SpriteContentsTextureBudgetAccessor accessor = (SpriteContentsTextureBudgetAccessor) contents;
        return new Metadata(accessor.dtcCore$mipmapStrategy(),
                accessor.dtcCore$alphaCutoffBias(),
                accessor.dtcCore$additionalMetadata());
    }

    /** Verkleinert nur den Blockatlas und nur, wenn die Stufe etwas aendert. */
    public static List<SpriteContents> apply(Identifier atlas, List<SpriteContents> sprites) {
        // Other atlases get the same list instance back, untouched.
        if (!BLOCK_ATLAS.equals(atlas)) {
            return sprites;
        }
        // The level is read on every call, so a changed setting applies the next time the atlas is
        // processed.
        TextureBudgetLevel level = TextureBudgetSettings.level();
        if (level.changesNothing()) {
            return sprites;
        }
        // The accessor-backed metadata and native allocation are filled in here, so callers only
        // pass atlas and sprites.
        return apply(level, sprites, TextureBudgetApplier::accessorMetadata, NATIVE_ALLOCATOR);
    }

    static List<SpriteContents> apply(TextureBudgetLevel level, List<SpriteContents> sprites,
                                      Function<SpriteContents, Metadata> metadata, ImageAllocator allocator) {
        // result keeps the order and size of the input. originals and neu are parallel lists
        // holding only the replaced pairs.
        List<SpriteContents> result = new ArrayList<>(sprites.size());
        List<SpriteContents> originals = new ArrayList<>();
        List<SpriteContents> neu = new ArrayList<>();
        // Pixel totals are kept in long because they add up over all sprites.
        long vorher = 0;
        long nachher = 0;
        try {
            for (SpriteContents original : sprites) {
                // Example: LOW and a 256x256 sprite outside b7_biomes give maxSide 128. factor
                // doubles f to 2 (256/2 = 128 is not above 128). Both halves stay divisible with
                // alignment at least 16, so the sprite becomes 128x128.
                SpriteContents ersetzt = shrink(original,
                        level.maxSideFor(original.name().getNamespace(),
                                original.width(), original.height()),
                        metadata, allocator, true);
                // shrink returns the very same instance when it changes nothing, so an identity
                // check is enough.
                if (ersetzt != original) {
                    originals.add(original);
                    neu.add(ersetzt);
                    vorher += (long) original.width() * original.height();
                    nachher += (long) ersetzt.width() * ersetzt.height();
                }
                result.add(ersetzt);
            }
        } catch (RuntimeException | LinkageError problem) {
            // Nur die neu erzeugten Sprites freigeben, die Originale bleiben in Gebrauch.
            neu.forEach(SpriteContents::close);
            LOGGER.warn("DTC texture budget skipped, block atlas stays unchanged", problem);
            // The input list is returned, not the partly filled result.
            return sprites;
        }
        // Ersetzte Originale erst schliessen, wenn alle Sprites fertig sind.
        originals.forEach(SpriteContents::close);
        // Logs the level key, the replaced count against the total, and the pixel totals before
        // and after.
        LOGGER.info("DTC texture budget {}: {} of {} block sprites downscaled ({} -> {} pixels)",
                level.key(), neu.size(), sprites.size(), vorher, nachher);
        return result;
    }

    /** Verkleinert einen Sprite; bei Fehlern bleibt das Original. */
    static SpriteContents shrink(SpriteContents original, int maxSide,
                                 Function<SpriteContents, Metadata> metadata) {
        // Non-batch variant: it allocates native images and turns build failures into a warning
        // and the original sprite.
        return shrink(original, maxSide, metadata, NATIVE_ALLOCATOR);
    }

    /** Verkleinert einen Sprite; bei Fehlern bleibt das Original. */
    static SpriteContents shrink(SpriteContents original, int maxSide,
                                 Function<SpriteContents, Metadata> metadata, ImageAllocator allocator) {
        return shrink(original, maxSide, metadata, allocator, false);
    }

    private static SpriteContents shrink(SpriteContents original, int maxSide,
                                         Function<SpriteContents, Metadata> metadata, ImageAllocator allocator,
                                         boolean throwDeviations) {
        // No limit, subclasses of SpriteContents and animated sprites are all returned unchanged.
        if (maxSide <= 0 || original.getClass() != SpriteContents.class || original.isAnimated()) {
            return original;
        }
        // Exceptions from here through downscale are outside the try below and reach the caller in
        // either mode.
        NativeImage originalImage = Bruecke2K.originalImage(original);
        int breite = original.width();
        int hoehe = original.height();
        if (originalImage.getWidth() != breite || originalImage.getHeight() != hoehe) {
            // Bildgroesse passt nicht zum Sprite: unveraendert lassen.
            return original;
        }
        // Example: 64x32 with maxSide 16 gives f = 4 and a 16x8 result, with f = 4 still dividing
        // both sides.
        int f = TextureBudget.factor(breite, hoehe, maxSide);
        if (f == 1) {
            return original;
        }
        // Copies row-major as y * breite + x, the layout downscale reads.
        int[] pixels = new int[breite * hoehe];
        for (int y = 0; y < hoehe; y++) {
            for (int x = 0; x < breite; x++) {
                pixels[y * breite + x] = originalImage.getPixel(x, y);
            }
        }

        int zielBreite = breite / f;
        int zielHoehe = hoehe / f;
        int[] scaled = TextureBudget.downscale(pixels, breite, hoehe, f);

        // Allocated before the try so that the finally block can release it whenever the sprite is
        // not built.
        NativeImage scaledImage = allocator.allocate(zielBreite, zielHoehe);
        boolean completed = false;
        try {
            for (int y = 0; y < zielHoehe; y++) {
                for (int x = 0; x < zielBreite; x++) {
                    scaledImage.setPixel(x, y, scaled[y * zielBreite + x]);
                }
            }
            Metadata meta = metadata.apply(original);
            // The new sprite has the target frame size and no animation data, and carries over the
            // original's additional metadata, mipmap strategy and alpha cutoff bias.
            SpriteContents shrunk = new SpriteContents(original.name(),
                    new FrameSize(zielBreite, zielHoehe), scaledImage, Optional.empty(),
                    meta.additional(),
                    Optional.of(new TextureMetadataSection(false, false,
                            meta.mipmapStrategy(), meta.alphaCutoffBias())));
            // Set only after the constructor succeeds; from here on the image belongs to shrunk
            // and must not be closed.
            completed = true;
            return shrunk;
        } catch (RuntimeException problem) {
            // In batch mode the failure is passed up so apply can abandon every replacement.
            if (throwDeviations) {
                throw problem;
            }
            LOGGER.warn("DTC texture budget kept {} unchanged", original.name(), problem);
            return original;
        } finally {
            if (!completed) {
                scaledImage.close();
            }
        }
    }
}
