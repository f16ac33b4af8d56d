// Stand-in for the loader's SweepAttackEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

public class SweepAttackEvent extends PlayerEvent implements ICancellableEvent {
    /**
     * Kept without a getter; NeoForge returns it from getTarget.
     */
    private final Entity target;
    private boolean sweeping;

    public SweepAttackEvent(Player player, Entity target, boolean sweeping) {
        super(player);
        this.target = target;
        this.sweeping = sweeping;
    }

    public boolean isSweeping() {
        return sweeping;
    }

    public void setSweeping(boolean sweeping) {
        this.sweeping = sweeping;
    }
}
