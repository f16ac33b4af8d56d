// Stand-in for the loader's ExplosionEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.event.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class ExplosionEvent extends Event {
    private final Level level;
    private final Explosion explosion;

    protected ExplosionEvent(Level level, Explosion explosion) {
        this.level = level;
        this.explosion = explosion;
    }

    public Level getLevel() {
        return level;
    }

    public Explosion getExplosion() {
        return explosion;
    }

    // The explosion has computed its blocks; the list is the caller's, listeners remove from it.
    public static class Detonate extends ExplosionEvent {
        /**
         * Only blocks here; NeoForge's Detonate also gives getAffectedEntities, a list of the hit
         * entities.
         */
        private final List<BlockPos> affectedBlocks;

        public Detonate(Level level, Explosion explosion, List<BlockPos> affectedBlocks) {
            super(level, explosion);
            this.affectedBlocks = affectedBlocks;
        }

        public List<BlockPos> getAffectedBlocks() {
            return affectedBlocks;
        }
    }
}
