// Stand-in for the game's OreFeature: plain, only what b7_core calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;

/**
 * World generation of an ore vein. The stand-in places a cube of the given size from the origin,
 * replacing only the target state, and writes straight into the chunk sections as the game does.
 */
public class OreFeature {
    /**
     * The game's version lays a random vein of blobs and tests each block against the configured
     * target rules; this one fills a size-by-size-by-size cube from origin and matches target by
     * identity.
     */
    protected boolean doPlace(WorldGenLevel level, BlockPos origin, int size, BlockState target, BlockState ore) {
        if (!(level instanceof WorldGenRegion region)) return false;
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        boolean placed = false;
        for (int dx = 0; dx < size; dx++) {
            for (int dy = 0; dy < size; dy++) {
                for (int dz = 0; dz < size; dz++) {
                    position.set(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
                    ChunkAccess chunk = region.getChunk(position.getX() >> 4, position.getZ() >> 4);
                    if (!(chunk instanceof ProtoChunk proto) || chunk.getBlockState(position) != target) continue;
                    LevelChunkSection section = proto.getSection(proto.getSectionIndex(position.getY()));
                    section.setBlockState(position.getX() & 15, position.getY() & 15, position.getZ() & 15, ore, false);
                    placed = true;
                }
            }
        }
        return placed;
    }
}
