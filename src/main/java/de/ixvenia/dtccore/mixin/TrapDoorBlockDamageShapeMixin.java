/*
 * On server levels, replaces TrapDoorBlock.getShape at its start. When a block-HP snapshot exists
 * at the position, the shape becomes TrapDoorDamageShapes.forState for the state and the
 * snapshot's stage, and vanilla's computation is skipped. Unlike a subtraction from vanilla's
 * result, the shape is built from state and stage alone.
 */
package de.ixvenia.dtccore.mixin;

import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.blockhp.TrapDoorDamageShapes;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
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
abstract class TrapDoorBlockDamageShapeMixin {

    @Inject(method = "getShape", at = @At("HEAD"), cancellable = true)
    private void dtc$serverDamageShape(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            CollisionContext context,
            CallbackInfoReturnable<VoxelShape> cir
    ) {
        // Any non-server getter falls through to vanilla's shape.
        if (!(level instanceof ServerLevel serverLevel)) return;

        // Optional.map turns a null from forState into an empty Optional, so in that case, as with
        // no snapshot, setReturnValue is never called and vanilla's getShape runs.
        BlockHpApi.snapshot(serverLevel, pos)
                .map(
                        snapshot -> TrapDoorDamageShapes.forState(
                                state,
                                snapshot.stage()
                        )
                )
                .ifPresent(cir::setReturnValue);
    }
}
