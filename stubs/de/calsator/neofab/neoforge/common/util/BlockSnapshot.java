// Stand-in for the loader's BlockSnapshot: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

// A position in a level together with the block state it held when the snapshot was taken.
public class BlockSnapshot {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    private BlockSnapshot(Level level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos.immutable();
        this.state = state;
    }

    public static BlockSnapshot create(Level level, BlockPos pos) {
        return new BlockSnapshot(level, pos, level.getBlockState(pos));
    }

    public BlockPos getPos() {
        return pos;
    }

    // The state at the position now (after the snapshot was taken).
    public BlockState getCurrentState() {
        return level.getBlockState(pos);
    }
}
