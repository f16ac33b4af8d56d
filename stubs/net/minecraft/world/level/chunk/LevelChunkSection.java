// Stand-in for the game's LevelChunkSection: plain, only what b7_core calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A 16 x 16 x 16 cube of a chunk's blocks, addressed by local coordinates 0 to 15 (absent = air). */
public class LevelChunkSection {
    private final Map<Integer, BlockState> states = new HashMap<>();

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }

    public BlockState getBlockState(int x, int y, int z) {
        BlockState state = states.get(index(x, y, z));
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    // The chunk's own write, with locks.
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        return setBlockState(x, y, z, state, true);
    }

    /** Writes the state and returns the one it replaced; the stand-in runs on one thread, so no locks. */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        BlockState previous = getBlockState(x, y, z);
        // The game's section also updates its non-empty and ticking block counts here; this one
        // keeps no counts.
        if (state.isAir()) states.remove(index(x, y, z));
        else states.put(index(x, y, z), state);
        return previous;
    }
}
