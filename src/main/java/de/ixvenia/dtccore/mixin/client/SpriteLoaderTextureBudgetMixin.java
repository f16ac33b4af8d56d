/*
 * Wraps the atlas sprite loader's stitch step so the sprite list first goes through
 * TextureBudgetApplier.apply, together with the loader's atlas location. The list the applier
 * returns is the one that is actually stitched, and the mip level and executor pass through
 * unchanged.
 */
package de.ixvenia.dtccore.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.ixvenia.dtccore.client.texture.TextureBudgetApplier;

import java.util.List;
import java.util.concurrent.Executor;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** The sprites of an atlas pass the texture budget before they are stitched. */
@Mixin(SpriteLoader.class)
abstract class SpriteLoaderTextureBudgetMixin {
    @Shadow @Final private Identifier location;

    @WrapMethod(method = "stitch(Ljava/util/List;ILjava/util/concurrent/Executor;)"
            + "Lnet/minecraft/client/renderer/texture/SpriteLoader$Preparations;")
    private SpriteLoader.Preparations dtcCore$textureBudget(List<SpriteContents> sprites, int mipLevel,
            Executor executor, Operation<SpriteLoader.Preparations> original) {
        // Whatever list the applier returns replaces the input, and the original stitch is still
        // called exactly once.
        return original.call(TextureBudgetApplier.apply(location, sprites), mipLevel, executor);
    }
}
