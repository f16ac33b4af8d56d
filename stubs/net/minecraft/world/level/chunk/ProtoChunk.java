// Stand-in for the game's ProtoChunk: plain, only what b7_core calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** A chunk still being generated: keeps its own blocks and generation status. */
public class ProtoChunk extends ChunkAccess {
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final ChunkStatus status;

    public ProtoChunk(ChunkPos pos, ChunkStatus status) {
        super(pos);
        this.status = status;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos.asLong());
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    public BlockState setBlockState(BlockPos pos, BlockState state) {
        BlockState old = getBlockState(pos);
        if (state.isAir()) blocks.remove(pos.asLong());
        else blocks.put(pos.asLong(), state);
        return old;
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return status;
    }
}
