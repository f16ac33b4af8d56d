/*
 * Carries the door damage shape over to the collision, visual and interaction shape queries of
 * block states. Each of the four hooks runs at the head of its vanilla method and forwards to
 * dtc$applyClient. That method keeps only door blocks queried through a ClientLevel and looks up
 * the client HP entry for the position. It then cancels with the ballistic shape when one exists;
 * otherwise the vanilla method runs unchanged.
 */
package de.ixvenia.dtccore.mixin.client;

import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.client.ClientBlockHpState;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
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
abstract class DoorBlockStateClientDamageShapeMixin {

    /**
     * Shadowed so the mixin can reach the BlockState it is woven into, since the hooked methods
     * receive only the level and position.
     */
    @Shadow
    protected abstract BlockState asState();

    /**
     * The two getCollisionShape overloads are hooked by full descriptor, because the bare name
     * alone would not tell them apart.
     */
    @Inject(method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
            at = @At("HEAD"), cancellable = true)
    private void dtc$collision(BlockGetter level, BlockPos pos, CallbackInfoReturnable<VoxelShape> cir) {
        dtc$applyClient(level, pos, cir);
    }

    @Inject(method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
            at = @At("HEAD"), cancellable = true)
    private void dtc$contextCollision(BlockGetter level, BlockPos pos, CollisionContext context,
            CallbackInfoReturnable<VoxelShape> cir) {
        dtc$applyClient(level, pos, cir);
    }

    /**
     * Visual and interaction shapes get the same replacement, so what the player sees, targets and
     * collides with stays one damaged shape.
     */
    @Inject(method = "getVisualShape", at = @At("HEAD"), cancellable = true)
    private void dtc$visual(BlockGetter level, BlockPos pos, CollisionContext context,
            CallbackInfoReturnable<VoxelShape> cir) {
        dtc$applyClient(level, pos, cir);
    }

    @Inject(method = "getInteractionShape", at = @At("HEAD"), cancellable = true)
    private void dtc$interaction(BlockGetter level, BlockPos pos, CallbackInfoReturnable<VoxelShape> cir) {
        dtc$applyClient(level, pos, cir);
    }

    private void dtc$applyClient(BlockGetter level, BlockPos pos, CallbackInfoReturnable<VoxelShape> cir) {
        var state = asState();

        // The mixin lands on every block state, so every non-door block must return here at once.
        // Queries from any BlockGetter other than a ClientLevel also keep the vanilla shapes.
        if (!(state.getBlock() instanceof DoorBlock) || !(level instanceof ClientLevel)) {
            return;
        }

        var entry = ClientBlockHpState.get(pos);

        if (entry == null) {
            return;
        }

        // Returning without a value, including when ballisticShape is empty, leaves the callback
        // uncancelled and the vanilla shape in place.
        BlockHpApi.ballisticShape(level, pos, state, entry.stage()).ifPresent(cir::setReturnValue);
    }
}
