/*
 * Applies the fence gate subtraction to the collision, visual and interaction shape queries of
 * block states. Each hook runs at the return of its vanilla method, so a computed shape is always
 * available to subtract from. Every hook forwards to dtc$applyClientFenceGate. That method keeps
 * only fence gates queried through a ClientLevel and, when the position has a client HP entry,
 * swaps the result for the subtracted shape.
 */
package de.ixvenia.dtccore.mixin.client;

import de.ixvenia.dtccore.blockhp.FenceGateDamageShapes;
import de.ixvenia.dtccore.client.ClientBlockHpState;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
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
abstract class FenceGateBlockStateClientCollisionMixin {

    /**
     * Gives access to the state this mixin is woven into, needed to test the block type and to
     * pick the cut-out shapes.
     */
    @Shadow
    protected abstract BlockState asState();

    /**
     * Both getCollisionShape overloads are named by descriptor so that each one is hooked
     * separately.
     */
    @Inject(method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
            at = @At("RETURN"), cancellable = true)
    private void dtc$collision(BlockGetter level, BlockPos pos, CallbackInfoReturnable<VoxelShape> cir) {
        dtc$applyClientFenceGate(level, pos, cir);
    }

    @Inject(method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
            at = @At("RETURN"), cancellable = true)
    private void dtc$contextCollision(BlockGetter level, BlockPos pos, CollisionContext context,
            CallbackInfoReturnable<VoxelShape> cir) {
        dtc$applyClientFenceGate(level, pos, cir);
    }

    /**
     * RETURN injection, unlike the door version, keeps the vanilla shape as the base, so damage
     * only removes volume and never adds it.
     */
    @Inject(method = "getVisualShape", at = @At("RETURN"), cancellable = true)
    private void dtc$visual(BlockGetter level, BlockPos pos, CollisionContext context,
            CallbackInfoReturnable<VoxelShape> cir) {
        dtc$applyClientFenceGate(level, pos, cir);
    }

    @Inject(method = "getInteractionShape", at = @At("RETURN"), cancellable = true)
    private void dtc$interaction(BlockGetter level, BlockPos pos, CallbackInfoReturnable<VoxelShape> cir) {
        dtc$applyClientFenceGate(level, pos, cir);
    }

    /**
     * Reads the vanilla value through cir.getReturnValue, which is only filled in because every
     * caller is a RETURN injection.
     */
    private void dtc$applyClientFenceGate(BlockGetter level, BlockPos pos, CallbackInfoReturnable<VoxelShape> cir) {
        var state = asState();

        // Every block state passes through here, so blocks other than fence gates, and levels
        // other than the client level, exit before any lookup.
        if (!(state.getBlock() instanceof FenceGateBlock) || !(level instanceof ClientLevel)) {
            return;
        }

        var entry = ClientBlockHpState.get(pos);

        if (entry != null) {
            // The subtracted shape replaces the vanilla result, and the stage decides how much is
            // removed.
            cir.setReturnValue(FenceGateDamageShapes.subtract(cir.getReturnValue(), state, entry.stage()));
        }
    }
}
