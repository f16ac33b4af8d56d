// Stand-in for the loader's LivingDeathEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

// The entity is about to die from the source; canceling keeps it alive.
public class LivingDeathEvent extends LivingEvent implements ICancellableEvent {
    /**
     * Kept but not readable, unlike NeoForge, whose event returns it from getSource.
     */
    private final DamageSource source;

    public LivingDeathEvent(LivingEntity entity, DamageSource source) {
        super(entity);
        this.source = source;
    }
}
