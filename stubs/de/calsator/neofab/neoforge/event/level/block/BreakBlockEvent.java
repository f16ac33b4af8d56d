// Stand-in for the loader's BreakBlockEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.event.level.block;

import de.calsator.neofab.neoforge.event.level.BlockEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;

// A player is about to break a block; canceling keeps the block.
public class BreakBlockEvent extends BlockEvent implements ICancellableEvent {
    private final Player player;
    private boolean notifyClient;

    public BreakBlockEvent(Level level, BlockPos pos, BlockState state, Player player) {
        super(level, pos, state);
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    // Whether the client is sent the kept block again after a cancel.
    public void setNotifyClient(boolean notifyClient) {
        this.notifyClient = notifyClient;
    }
}
