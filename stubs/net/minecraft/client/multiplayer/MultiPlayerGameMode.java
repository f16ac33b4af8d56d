// Stand-in for the game's MultiPlayerGameMode: plain, only what b7_core calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** The client's side of attacking and mining. */
public class MultiPlayerGameMode {
    private boolean destroying;

    /** Starts mining a block (the state stopDestroyBlock ends). */
    public void startDestroyBlock() {
        destroying = true;
    }

    public void stopDestroyBlock() {
        destroying = false;
    }

    public boolean isDestroying() {
        return destroying;
    }

    /**
     * Attacks here and tells the server: when the connection speaks for a server-side player, that
     * player attacks the server's entity with the target's id.
     */
    public void attack(Player player, Entity target) {
        // The server is reached by a direct call here, while the game sends an attack packet.
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        ServerPlayer serverPlayer = connection == null ? null : connection.serverPlayer();
        Entity serverTarget = serverPlayer == null ? null : serverPlayer.level().getEntity(target.getId());
        if (serverTarget != null) {
            serverPlayer.attack(serverTarget);
        }
        player.attack(target);
    }
}
