/*
 * Hooks the section write inside LevelChunk.setBlockState so that three harvest trackers learn of
 * block replacements. The wrapper performs the original write first. It then hands the chunk, the
 * world position, and the previous and new states to NaturalHarvestOrigins, LooseStoneHarvest and
 * IronScrapHarvest in that order. Last, it returns the previous state.
 */
package de.ixvenia.dtccore.mixin.harvest;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import de.ixvenia.dtccore.blockhp.IronScrapHarvest;
import de.ixvenia.dtccore.blockhp.LooseStoneHarvest;
import de.ixvenia.dtccore.harvest.NaturalHarvestOrigins;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Places the origin record beside the vanilla, atomic block replacement without
 * altering the owner's side-effect order.
 */
@Mixin(LevelChunk.class)
public abstract class NaturalHarvestLevelChunkMixin {
    /**
     * Exactly one LevelChunkSection.setBlockState call must exist in the target method, or the
     * mixin fails to apply.
     */
    @WrapOperation(
            method = "setBlockState",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/chunk/LevelChunkSection;"
                            + "setBlockState(IIILnet/minecraft/world/level/block/state/BlockState;)"
                            + "Lnet/minecraft/world/level/block/state/BlockState;"
            ),
            require = 1,
            allow = 1
    )
    private BlockState dtc$consumeBeforeCallbacks(
            LevelChunkSection section,
            int localX,
            int y,
            int localZ,
            BlockState nextState,
            Operation<BlockState> original,
            @Local(argsOnly = true) BlockPos worldPosition
    ) {
        // Because the write comes first, previous holds the state actually replaced. Nothing here
        // filters writes where previous equals nextState, so each tracker sees every section
        // write. If a tracker throws, the block stays written and the later trackers are skipped.
        BlockState previous = original.call(section, localX, y, localZ, nextState);
        // The double cast through Object is needed because the mixin class is not a LevelChunk at
        // compile time. worldPosition is the method's own BlockPos argument, not the section-local
        // coordinates.
        NaturalHarvestOrigins.replaced(
                (LevelChunk)(Object)this,
                worldPosition,
                previous,
                nextState
        );
        LooseStoneHarvest.replaced(
                (LevelChunk)(Object)this,
                worldPosition,
                previous,
                nextState
        );
        IronScrapHarvest.replaced(
                (LevelChunk)(Object)this,
                worldPosition,
                previous,
                nextState
        );
        // Returning the original result lets the rest of setBlockState continue with the real
        // previous state.
        return previous;
    }
}
