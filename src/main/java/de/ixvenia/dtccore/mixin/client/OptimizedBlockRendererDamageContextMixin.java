/*
 * Wraps the per-block model rendering of Sodium's chunk mesher with DoorRenderContext.enter and
 * exit. Code running during renderModel can then look up which block position is being meshed. The
 * head hook pushes the position and the return hook clears it, so the two calls stay paired for
 * each completed render.
 */
package de.ixvenia.dtccore.mixin.client;

import de.ixvenia.dtccore.client.DoorRenderContext;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer", remap = false)
abstract class OptimizedBlockRendererDamageContextMixin {

    @Inject(method = "renderModel", at = @At("HEAD"), require = 0)
    private void dtcCore$enterOptimizedDamagePosition(
            BlockStateModel model,
            BlockState state,
            BlockPos pos,
            BlockPos originPos,
            CallbackInfo info
    ) {
        // Makes the position of the block Sodium is rendering available to DoorRenderContext
        // until renderModel returns.
        DoorRenderContext.enter(pos);
    }

    /**
     * Runs at each normal return of renderModel, closing the context opened at its head so the
     * next block starts without a leftover position.
     */
    @Inject(method = "renderModel", at = @At("RETURN"), require = 0)
    private void dtcCore$exitOptimizedDamagePosition(
            BlockStateModel model,
            BlockState state,
            BlockPos pos,
            BlockPos originPos,
            CallbackInfo info
    ) {
        DoorRenderContext.exit();
    }
}
