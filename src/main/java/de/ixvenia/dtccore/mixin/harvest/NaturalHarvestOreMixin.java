/*
 * Wraps each chunk-section block write in the ore feature's doPlace and passes it on to
 * NaturalHarvestOrigins.oreWritten. The hook reports the feature's level argument, the mutable
 * position local at that moment, the replaced state and the ore state. The section write runs
 * unchanged with its lock flag, and its previous state is returned to doPlace.
 */
package de.ixvenia.dtccore.mixin.harvest;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import de.ixvenia.dtccore.harvest.NaturalHarvestOrigins;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.feature.OreFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The ore feature writes straight into chunk sections, past every chunk hook, so each ore write
 * is handed to the origin record here.
 */
@Mixin(OreFeature.class)
public abstract class NaturalHarvestOreMixin {
    /**
     * No require or allow is set here, so every matching setBlockState call in doPlace is wrapped,
     * not just one.
     */
    @WrapOperation(
            method = "doPlace",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/chunk/LevelChunkSection;"
                            + "setBlockState(IIILnet/minecraft/world/level/block/state/BlockState;Z)"
                            + "Lnet/minecraft/world/level/block/state/BlockState;"
            )
    )
    private BlockState dtc$oreWritten(
            LevelChunkSection section,
            int localX,
            int localY,
            int localZ,
            BlockState ore,
            boolean useLocks,
            Operation<BlockState> original,
            @Local(argsOnly = true) WorldGenLevel level,
            @Local BlockPos.MutableBlockPos position
    ) {
        // The write runs first, so before is the state actually replaced.
        BlockState before = original.call(section, localX, localY, localZ, ore, useLocks);
        // position is the captured MutableBlockPos local and is passed on as the same object, so
        // its value is only certain for the duration of this call.
        NaturalHarvestOrigins.oreWritten(level, position, before, ore);
        return before;
    }
}
