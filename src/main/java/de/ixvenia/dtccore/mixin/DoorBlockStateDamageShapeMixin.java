/*
 * Extends the door shape override to the collision, visual and interaction shape queries on a
 * block state. These queries run through BlockStateBase, so the hooks fire for every block. All
 * four HEAD injections funnel into dtc$apply, which acts only for doors on a server level. When a
 * damage snapshot exists and BlockHpApi has a ballistic shape for its stage, that shape is
 * returned and the vanilla query is cancelled.
 */
package de.ixvenia.dtccore.mixin;

import de.ixvenia.dtccore.api.BlockHpApi;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockBehaviour.BlockStateBase.class)
abstract class DoorBlockStateDamageShapeMixin {
    /**
     * Gives the state this mixin is applied to, so that dtc$apply can check its block.
     */
    @Shadow
    protected abstract BlockState asState();

    @Inject(method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
            at = @At("HEAD"), cancellable = true)
    private void dtc$collision(BlockGetter getter, BlockPos pos,
            CallbackInfoReturnable<VoxelShape> callback) {
        dtc$apply(getter, pos, callback);
    }

    /**
     * The overload that takes a context is hooked separately from the two-argument one. The
     * context is ignored, so both overloads return the same damaged shape.
     */
    @Inject(method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
            at = @At("HEAD"), cancellable = true)
    private void dtc$contextCollision(BlockGetter getter, BlockPos pos, CollisionContext context,
            CallbackInfoReturnable<VoxelShape> callback) {
        dtc$apply(getter, pos, callback);
    }

    @Inject(method = "getVisualShape", at = @At("HEAD"), cancellable = true)
    private void dtc$visual(BlockGetter getter, BlockPos pos, CollisionContext context,
            CallbackInfoReturnable<VoxelShape> callback) {
        dtc$apply(getter, pos, callback);
    }

    @Inject(method = "getInteractionShape", at = @At("HEAD"), cancellable = true)
    private void dtc$interaction(BlockGetter getter, BlockPos pos,
            CallbackInfoReturnable<VoxelShape> callback) {
        dtc$apply(getter, pos, callback);
    }

    private void dtc$apply(BlockGetter getter, BlockPos pos, CallbackInfoReturnable<VoxelShape> callback) {
        BlockState state = this.asState();
        // BlockStateBase serves all blocks, so non-door states and non-server getters leave early
        // and keep their vanilla shapes.
        if (!(state.getBlock() instanceof DoorBlock) || !(getter instanceof ServerLevel level)) {
            return;
        }
        // With flatMap, a missing snapshot and a missing shape end the same way: no return value
        // is set, and the vanilla method continues.
        BlockHpApi.snapshot(level, pos)
                .flatMap(snapshot -> BlockHpApi.ballisticShape(getter, pos, state, snapshot.stage()))
                .ifPresent(callback::setReturnValue);
    }
}
