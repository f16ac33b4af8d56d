// Stand-in for the game's ProtoChunk: plain, only what b7_core calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** A chunk still being generated: keeps its own blocks (in sections) and generation status. */
public class ProtoChunk extends ChunkAccess {
    private final Map<Integer, LevelChunkSection> sections = new HashMap<>();
    private final ChunkStatus status;

    public ProtoChunk(ChunkPos pos, ChunkStatus status) {
        super(pos);
        this.status = status;
    }

    /** The section at the given index, counted upwards from the lowest section of the chunk. */
    public LevelChunkSection getSection(int index) {
        // Any index makes a new section here; the game's chunk holds a fixed array of sections.
        return sections.computeIfAbsent(index, i -> new LevelChunkSection());
    }

    public int getSectionIndex(int y) {
        return (y >> 4) - (getMinY() >> 4);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Outside the height range this gives air; the game's proto chunk gives void air.
        if (pos.getY() < getMinY() || pos.getY() > getMaxY()) return Blocks.AIR.defaultBlockState();
        return getSection(getSectionIndex(pos.getY())).getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    /** Writes the state and returns the one it replaced; the flags of a level write change nothing here. */
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        // An out-of-range write returns air and stores nothing; the game returns void air.
        if (pos.getY() < getMinY() || pos.getY() > getMaxY()) return Blocks.AIR.defaultBlockState();
        return getSection(getSectionIndex(pos.getY())).setBlockState(pos.getX(), pos.getY(), pos.getZ(), state, false);
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return status;
    }
}
