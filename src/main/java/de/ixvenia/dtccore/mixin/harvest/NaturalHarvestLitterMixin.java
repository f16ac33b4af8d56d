/*
 * Hooks the generation region's block write so every state it places through a chunk is reported
 * to NaturalHarvestOrigins.litterWritten. The report carries the region, the position, the
 * replaced state and the new state. The chunk write itself is unchanged, and its return value, the
 * previous state, is handed back to setBlock.
 */
package de.ixvenia.dtccore.mixin.harvest;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.ixvenia.dtccore.harvest.NaturalHarvestOrigins;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Decoration features place litter through the generation region, so every block the region
 * writes is offered to the litter record beside the chunk write.
 */
@Mixin(WorldGenRegion.class)
public abstract class NaturalHarvestLitterMixin {
    /**
     * Exactly one setBlockState call inside setBlock must match, or loading fails.
     */
    @WrapOperation(
            method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/chunk/ChunkAccess;setBlockState("
                            + "Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)"
                            + "Lnet/minecraft/world/level/block/state/BlockState;"
            ),
            require = 1,
            allow = 1
    )
    private BlockState dtc$litterWritten(
            ChunkAccess chunk,
            BlockPos position,
            BlockState litter,
            int flags,
            Operation<BlockState> original
    ) {
        // The write runs first, so before is the state actually replaced.
        BlockState before = original.call(chunk, position, litter, flags);
        // The mixin instance is cast through Object because the compiler knows it only as the
        // mixin class; at runtime it is the WorldGenRegion being written.
        NaturalHarvestOrigins.litterWritten((WorldGenRegion) (Object) this, position, before, litter);
        return before;
    }
}
