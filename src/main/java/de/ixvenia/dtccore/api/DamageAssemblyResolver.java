package de.ixvenia.dtccore.api;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** Extension point for multi-block or custom assemblies. */
@FunctionalInterface
public interface DamageAssemblyResolver {
    /** Resolves the assembly definition for the given source block. */
    DamageAssemblyDefinition resolve(BlockGetter level, BlockPos source, BlockState state);
}
