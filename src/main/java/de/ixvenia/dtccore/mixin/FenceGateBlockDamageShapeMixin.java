/*
 * Trims a fence gate's shape on the server according to block hit point damage. At RETURN, it
 * takes the shape vanilla already computed and replaces it with FenceGateDamageShapes.subtract
 * applied to that shape, the state and the snapshot's damage stage. Without a ServerLevel or a
 * snapshot for the position, the vanilla shape is returned unchanged.
 */
package de.ixvenia.dtccore.mixin;

import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.blockhp.FenceGateDamageShapes;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FenceGateBlock.class)
abstract class FenceGateBlockDamageShapeMixin {
    /**
     * Unlike the door hooks, which replace the shape at HEAD, this one needs the finished vanilla
     * shape as input, so it runs at the end.
     */
    @Inject(method = "getShape", at = @At("RETURN"), cancellable = true)
    private void dtc$serverDamageShape(BlockState state, BlockGetter getter, BlockPos pos,
            CollisionContext context, CallbackInfoReturnable<VoxelShape> callback) {
        if (getter instanceof ServerLevel level) {
            BlockHpApi.snapshot(level, pos).ifPresent(snapshot ->
                    callback.setReturnValue(FenceGateDamageShapes.subtract(
                            callback.getReturnValue(), state, snapshot.stage())));
        }
    }
}
