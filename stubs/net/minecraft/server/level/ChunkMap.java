// Stand-in for the game's ChunkMap: plain, only what b7_core calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

/** Which players watch a chunk: those of the level within 8 chunks of it. */
public class ChunkMap {
    /**
     * Fixed at 8 here, while the game takes the watch distance from the server's view-distance
     * setting.
     */
    private static final int VIEW_DISTANCE = 8;

    private final ServerLevel level;

    ChunkMap(ServerLevel level) {
        this.level = level;
    }

    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnWatchDistanceEdge) {
        List<ServerPlayer> watching = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            int dx = Math.abs((player.getBlockX() >> 4) - pos.x());
            int dz = Math.abs((player.getBlockZ() >> 4) - pos.z());
            int distance = Math.max(dx, dz);
            if (onlyOnWatchDistanceEdge ? distance == VIEW_DISTANCE : distance <= VIEW_DISTANCE) watching.add(player);
        }
        return watching;
    }
}
