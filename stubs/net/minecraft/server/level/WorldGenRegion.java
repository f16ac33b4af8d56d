// Stand-in for the game's WorldGenRegion: plain, only what b7_core calls.
package net.minecraft.server.level;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/** The chunks a generation step may touch, around a centre chunk. */
public class WorldGenRegion implements net.minecraft.world.level.WorldGenLevel {
    private final ChunkPos center;
    private final Map<ChunkPos, ChunkAccess> chunks;

    public WorldGenRegion(ChunkPos center, Map<ChunkPos, ChunkAccess> chunks) {
        this.center = center;
        this.chunks = Map.copyOf(chunks);
    }

    public ChunkPos getCenter() {
        return center;
    }

    public ChunkAccess getChunk(int chunkX, int chunkZ) {
        ChunkAccess chunk = chunks.get(new ChunkPos(chunkX, chunkZ));
        if (chunk == null) throw new IllegalStateException("Chunk " + chunkX + ", " + chunkZ + " is outside the region");
        return chunk;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        ChunkAccess chunk = chunks.get(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4));
        // Outside the region this gives air, while the game's region throws for a chunk beyond its
        // bounds.
        return chunk != null ? chunk.getBlockState(pos) : Blocks.AIR.defaultBlockState();
    }

    /** A feature's block write: into the chunk that holds the position; false outside the region. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        ChunkAccess chunk = chunks.get(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4));
        if (chunk == null) return false;
        chunk.setBlockState(pos, state, flags);
        return true;
    }
}
