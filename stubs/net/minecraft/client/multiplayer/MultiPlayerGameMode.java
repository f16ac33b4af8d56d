// Stand-in for the game's MultiPlayerGameMode: plain, only what b7_core calls.
package net.minecraft.client.multiplayer;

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

    public void attack(Player player, Entity target) {
        player.attack(target);
    }
}
