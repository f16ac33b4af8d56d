/*
 * Replaces a trapdoor's outline shape on the client with one that TrapDoorDamageShapes picks for
 * the damage stage. The hook runs at the head of TrapDoorBlock.getShape. With no HP entry for the
 * position, or when forState returns null, the callback is left alone and vanilla computes the
 * shape.
 */
package de.ixvenia.dtccore.mixin.client;

import de.ixvenia.dtccore.blockhp.TrapDoorDamageShapes;
import de.ixvenia.dtccore.client.ClientBlockHpState;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TrapDoorBlock.class)
abstract class TrapDoorBlockClientDamageShapeMixin {

    @Inject(method = "getShape", at = @At("HEAD"), cancellable = true)
    private void dtc$clientDamageShape(BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext context, CallbackInfoReturnable<VoxelShape> cir) {
        var entry = ClientBlockHpState.get(pos);

        if (entry == null) {
            return;
        }

        // The shape depends only on the state and the stage, not on the level or neighbours,
        // unlike the door path through BlockHpApi.ballisticShape.
        VoxelShape shape = TrapDoorDamageShapes.forState(state, entry.stage());

        // A null from forState means no damaged shape is defined for this state and stage, so the
        // vanilla result is kept.
        if (shape != null) {
            cir.setReturnValue(shape);
        }
    }
}
