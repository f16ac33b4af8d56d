/*
 * Opens a DoorRenderContext for the position of each block the vanilla block renderer tessellates,
 * and closes it when tesselateBlock returns.
 */
package de.ixvenia.dtccore.mixin.client;

import com.llamalad7.mixinextras.sugar.Local;

import de.ixvenia.dtccore.client.DoorRenderContext;

import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The vanilla twin of the Sodium block renderer hook: the position of the block being
 * tessellated is available to DoorRenderContext until tesselateBlock returns.
 */
@Mixin(ModelBlockRenderer.class)
abstract class ModelBlockRendererDamageContextMixin {
    /**
     * argsOnly takes tesselateBlock's BlockPos parameter, which must be its only BlockPos
     * parameter for the lookup to resolve. enter runs before any of the method body, so everything
     * drawn for this block sees its position.
     */
    @Inject(method = "tesselateBlock", at = @At("HEAD"))
    private void dtcCore$enterVanillaDamagePosition(CallbackInfo info, @Local(argsOnly = true) BlockPos pos) {
        DoorRenderContext.enter(pos);
    }

    /** Pairs with the HEAD hook. Exit runs only when tesselateBlock returns normally. */
    @Inject(method = "tesselateBlock", at = @At("RETURN"))
    private void dtcCore$exitVanillaDamagePosition(CallbackInfo info) {
        // RETURN matches every return in tesselateBlock, so each normal exit closes the context
        // exactly once.
        DoorRenderContext.exit();
    }
}
