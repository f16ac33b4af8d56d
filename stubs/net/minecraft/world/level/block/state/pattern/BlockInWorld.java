// Stand-in for the game's BlockInWorld: plain, only what b7_core calls.
package net.minecraft.world.level.block.state.pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** A block position in a level, as item "can place on" checks see it. */
public class BlockInWorld {
    private final Level level;
    private final BlockPos pos;
    private final boolean loadChunks;

    /**
     * Keeps its arguments but offers no getters for state, entity, level or position, unlike the
     * game's.
     */
    public BlockInWorld(Level level, BlockPos pos, boolean loadChunks) {
        this.level = level;
        this.pos = pos;
        this.loadChunks = loadChunks;
    }
}
