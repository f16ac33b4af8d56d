// Stand-in for the game's ServerChunkCache: plain, only what b7_core calls.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** The chunks of a ServerLevel, created on demand. */
public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
    }

    /** The chunk if it is loaded (see ServerLevel.hasChunk), else null; never loads one itself beyond that. */
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.hasChunk(chunkX, chunkZ) ? getChunk(chunkX, chunkZ) : null;
    }

    /** Loads (creates) the chunk when needed. */
    LevelChunk getChunk(int chunkX, int chunkZ) {
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        synchronized (chunks) {
            // Created chunks stay in this map for good, while the game's cache unloads chunks that
            // no longer hold a ticket.
            return chunks.computeIfAbsent(pos.pack(), key -> new LevelChunk(level, pos));
        }
    }

    boolean isCreated(int chunkX, int chunkZ) {
        synchronized (chunks) {
            return chunks.containsKey(new ChunkPos(chunkX, chunkZ).pack());
        }
    }
}
