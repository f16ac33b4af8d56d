/*
 * Swaps a door's outline shape for a damage-dependent one when the client holds a block-HP entry
 * for its position. The hook runs at the head of DoorBlock.getShape, before vanilla computes
 * anything.
 */
package de.ixvenia.dtccore.mixin.client;

import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.client.ClientBlockHpState;

import net.minecraft.core.BlockPos;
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
abstract class DoorBlockClientDamageShapeMixin {

    @Inject(method = "getShape", at = @At("HEAD"), cancellable = true)
    private void dtc$clientDamageShape(BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext context, CallbackInfoReturnable<VoxelShape> cir) {
        var entry = ClientBlockHpState.get(pos);

        if (entry != null) {
            // The callback is cancelled only if ballisticShape returns a shape. If there is no
            // entry, or the Optional is empty, vanilla getShape runs unchanged.
            BlockHpApi.ballisticShape(level, pos, state, entry.stage()).ifPresent(cir::setReturnValue);
        }
    }
}
