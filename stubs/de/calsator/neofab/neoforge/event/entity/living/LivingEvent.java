// Stand-in for the loader's LivingEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.event.entity.living;

import de.calsator.neofab.neoforge.event.entity.EntityEvent;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEvent extends EntityEvent {
    protected LivingEvent(LivingEntity entity) {
        super(entity);
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) super.getEntity();
    }
}
