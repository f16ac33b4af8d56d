/*
 * Adjusts fence gate shapes on the server to reflect block damage. It hooks the end of both
 * collision-shape methods, the visual-shape method and the interaction-shape method of every block
 * state. Each hook calls one helper. For a fence gate read through a ServerLevel that has a
 * block-HP snapshot at the position, the helper replaces vanilla's result with
 * FenceGateDamageShapes.subtract applied to that result, the state and the snapshot's stage. Any
 * other block, level type or snapshot-less position keeps the vanilla shape.
 */
package de.ixvenia.dtccore.mixin;

import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.blockhp.FenceGateDamageShapes;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.FenceGateBlock;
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
abstract class FenceGateBlockStateCollisionMixin {
    /**
     * Gives the helper the block state that the hooked methods were called on, so it can test
     * whether that state is a fence gate.
     */
    @Shadow
    protected abstract BlockState asState();

    /**
     * The hook runs at RETURN because the damage shape is subtracted from the shape vanilla
     * already computed.
     */
    @Inject(method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/phys/shapes/VoxelShape;", at = @At("RETURN"), cancellable = true)
    private void dtc$collision(BlockGetter level, BlockPos pos, CallbackInfoReturnable<VoxelShape> cir) {
        dtc$applyFenceGate(level, pos, cir);
    }

    @Inject(method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;", at = @At("RETURN"), cancellable = true)
    private void dtc$contextCollision(BlockGetter level, BlockPos pos, CollisionContext context, CallbackInfoReturnable<VoxelShape> cir) {
        dtc$applyFenceGate(level, pos, cir);
    }

    @Inject(method = "getVisualShape", at = @At("RETURN"), cancellable = true)
    private void dtc$visual(BlockGetter level, BlockPos pos, CollisionContext context, CallbackInfoReturnable<VoxelShape> cir) {
        dtc$applyFenceGate(level, pos, cir);
    }

    @Inject(method = "getInteractionShape", at = @At("RETURN"), cancellable = true)
    private void dtc$interaction(BlockGetter level, BlockPos pos, CallbackInfoReturnable<VoxelShape> cir) {
        dtc$applyFenceGate(level, pos, cir);
    }

    /**
     * The block check runs before the snapshot lookup, so non-gate states never query block HP.
     */
    private void dtc$applyFenceGate(BlockGetter levelAccess, BlockPos pos, CallbackInfoReturnable<VoxelShape> cir) {
        BlockState self = asState();
        // A client level or any other plain BlockGetter fails the ServerLevel pattern, so the
        // shape stays unchanged; the pattern also binds the typed level that the snapshot lookup
        // needs.
        if (!(self.getBlock() instanceof FenceGateBlock) || !(levelAccess instanceof ServerLevel level)) return;

        // With an empty snapshot the return value is never set, so vanilla's shape is returned as
        // is.
        BlockHpApi.snapshot(level, pos).ifPresent(s -> {
            cir.setReturnValue(FenceGateDamageShapes.subtract(cir.getReturnValue(), self, s.stage()));
        });
    }
}
