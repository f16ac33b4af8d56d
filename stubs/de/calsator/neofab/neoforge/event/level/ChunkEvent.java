// Stand-in for the loader's ChunkEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.event.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;

public abstract class ChunkEvent extends LevelEvent {
    private final ChunkAccess chunk;

    protected ChunkEvent(ChunkAccess chunk, Level level) {
        super(level);
        this.chunk = chunk;
    }

    public ChunkAccess getChunk() {
        return chunk;
    }

    public static class Unload extends ChunkEvent {
        public Unload(ChunkAccess chunk, Level level) {
            super(chunk, level);
        }
    }
}
