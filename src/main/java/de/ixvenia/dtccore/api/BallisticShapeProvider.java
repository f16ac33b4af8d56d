package de.ixvenia.dtccore.api;

import de.ixvenia.dtccore.blockhp.DamageStage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

@FunctionalInterface
public interface BallisticShapeProvider {
    /**
     * May return null. Implementations receive the assembly and the current damage stage of the
     * block.
     */
    @Nullable
    VoxelShape shape(BlockGetter level, BlockPos pos, BlockState state, DamageAssemblyDefinition assembly, DamageStage stage);
}
