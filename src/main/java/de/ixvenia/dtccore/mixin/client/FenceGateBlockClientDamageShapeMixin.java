/*
 * Cuts damaged parts out of a fence gate's outline shape on the client. Unlike the door hooks, it
 * runs at the return of FenceGateBlock.getShape. It passes the vanilla result and the entry's
 * damage stage to FenceGateDamageShapes.subtract.
 */
package de.ixvenia.dtccore.mixin.client;

import de.ixvenia.dtccore.blockhp.FenceGateDamageShapes;
import de.ixvenia.dtccore.client.ClientBlockHpState;

import net.minecraft.core.BlockPos;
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
abstract class FenceGateBlockClientDamageShapeMixin {

    @Inject(method = "getShape", at = @At("RETURN"), cancellable = true)
    private void dtc$clientDamageShape(BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext context, CallbackInfoReturnable<VoxelShape> cir) {
        var entry = ClientBlockHpState.get(pos);

        if (entry != null) {
            // Only positions with a client HP entry change; without one, the vanilla return value
            // stands as computed.
            cir.setReturnValue(FenceGateDamageShapes.subtract(cir.getReturnValue(), state, entry.stage()));
        }
    }
}
