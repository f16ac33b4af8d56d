// Stand-in for the game's PlayerList: plain, only what b7_core calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** The players online on a server, by UUID in joining order. */
public class PlayerList {
    private final Map<UUID, ServerPlayer> players = new LinkedHashMap<>();

    /** Puts the player on the list (the caller adds it to its level). */
    public void placeNewPlayer(ServerPlayer player) {
        // Only records the player; the game's version also takes the connection and sends the
        // login packets and join message.
        players.put(player.getUUID(), player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player.getUUID(), player);
    }

    public ServerPlayer getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players.values()) {
            if (player.getScoreboardName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(new ArrayList<>(players.values()));
    }
}
