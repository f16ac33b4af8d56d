// Stand-in for the loader's EntityTickEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.event.tick;

import de.calsator.neofab.neoforge.event.entity.EntityEvent;
import net.minecraft.world.entity.Entity;

public abstract class EntityTickEvent extends EntityEvent {
    protected EntityTickEvent(Entity entity) {
        super(entity);
    }

    // After the entity ticked.
    public static class Post extends EntityTickEvent {
        public Post(Entity entity) {
            super(entity);
        }
    }
}
