/*
 * Lets block hit point damage override a door's shape on the server. When the level holds a
 * snapshot for the position and BlockHpApi supplies a ballistic shape for that snapshot's stage,
 * the shape is set as the return value at HEAD, and the vanilla getShape body is skipped. In every
 * other case the vanilla shape stands.
 */
package de.ixvenia.dtccore.mixin;

import de.ixvenia.dtccore.api.BlockHpApi;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DoorBlock.class)
abstract class DoorBlockDamageShapeMixin {
    @Inject(method = "getShape", at = @At("HEAD"), cancellable = true)
    private void dtc$serverDamageShape(BlockState state, BlockGetter getter, BlockPos pos,
            CollisionContext context, CallbackInfoReturnable<VoxelShape> callback) {
        // Getters that are not a ServerLevel, such as client levels or region views, skip the
        // lookup entirely and keep the vanilla shape.
        if (getter instanceof ServerLevel level) {
            BlockHpApi.snapshot(level, pos)
                    .ifPresent(snapshot -> BlockHpApi.ballisticShape(getter, pos, state, snapshot.stage())
                            .ifPresent(callback::setReturnValue));
        }
    }
}
