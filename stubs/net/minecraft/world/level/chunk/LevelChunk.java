// Stand-in for the game's LevelChunk: plain, only what b7_core calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** A loaded chunk of a level; its blocks live in the level's block map. */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Reads through the level, not from sections of its own as the game's chunk does.
        return level.getBlockState(pos);
    }

    /** Writes through the level's block map; null when the state was already there. */
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        BlockState previous = level.getBlockState(pos);
        if (previous == state) return null;
        level.setBlock(pos, state, flags);
        return previous;
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return ChunkStatus.FULL;
    }
}
