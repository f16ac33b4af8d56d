// Stand-in for the loader's LivingDropsEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.event.entity.living;

import java.util.Collection;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.bus.api.ICancellableEvent;

// The drops of a dying entity. Keeps the caller's collection, so listeners change the drops the
// caller spawns; canceled: none are spawned.
public class LivingDropsEvent extends LivingEvent implements ICancellableEvent {
    private final DamageSource source;
    private final Collection<ItemEntity> drops;
    /**
     * Kept but not readable: this stub has no getSource or isRecentlyHit, which NeoForge's event
     * has.
     */
    private final boolean recentlyHit;

    public LivingDropsEvent(LivingEntity entity, DamageSource source, Collection<ItemEntity> drops, boolean recentlyHit) {
        super(entity);
        this.source = source;
        this.drops = drops;
        this.recentlyHit = recentlyHit;
    }

    public Collection<ItemEntity> getDrops() {
        return drops;
    }
}
