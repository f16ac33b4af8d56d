// Stand-in for the loader's BlockEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.event.level;

import de.calsator.neofab.neoforge.common.util.BlockSnapshot;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class BlockEvent extends Event {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    protected BlockEvent(Level level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    // An entity (player, or null for none) placed a block; the state is the placed block.
    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        private final Entity entity;

        /**
         * Built from level, position and state, not from a BlockSnapshot, so this stub has no
         * getBlockSnapshot or getPlacedAgainst.
         */
        public EntityPlaceEvent(Entity entity, Level level, BlockPos pos, BlockState placedBlock) {
            super(level, pos, placedBlock);
            this.entity = entity;
        }

        public Entity getEntity() {
            return entity;
        }

        public BlockState getPlacedBlock() {
            return getState();
        }
    }

    // One placement that set several blocks (door halves, beds): snapshots of the replaced blocks.
    public static class EntityMultiPlaceEvent extends EntityPlaceEvent {
        private final List<BlockSnapshot> replacedBlockSnapshots;

        public EntityMultiPlaceEvent(Entity entity, Level level, BlockPos pos, BlockState placedBlock,
                List<BlockSnapshot> replacedBlockSnapshots) {
            super(entity, level, pos, placedBlock);
            this.replacedBlockSnapshots = List.copyOf(replacedBlockSnapshots);
        }

        public List<BlockSnapshot> getReplacedBlockSnapshots() {
            return replacedBlockSnapshots;
        }
    }
}
