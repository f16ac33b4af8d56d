// Stand-in for the loader's PlayerTickEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.event.tick;

import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import net.minecraft.world.entity.player.Player;

public abstract class PlayerTickEvent extends PlayerEvent {
    protected PlayerTickEvent(Player player) {
        super(player);
    }

    // After the player ticked.
    public static class Post extends PlayerTickEvent {
        public Post(Player player) {
            super(player);
        }
    }
}
