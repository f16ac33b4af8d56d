// Stand-in for the loader's LivingIncomingDamageEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.event.entity.living;

import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

// Damage about to be applied. Listeners may change the amount (read back by whoever posted it)
// or cancel. The damage container is the one of the hurt call, or null when posted without one.
public class LivingIncomingDamageEvent extends LivingEvent implements ICancellableEvent {
    private final DamageContainer container;
    private final DamageSource source;
    private final float originalAmount;
    private float amount;

    public LivingIncomingDamageEvent(LivingEntity entity, DamageSource source, float amount) {
        super(entity);
        this.container = null;
        this.source = source;
        this.originalAmount = amount;
        this.amount = amount;
    }

    public LivingIncomingDamageEvent(LivingEntity entity, DamageContainer container) {
        super(entity);
        this.container = container;
        this.source = container.getSource();
        this.originalAmount = container.getOriginalDamage();
        this.amount = originalAmount;
    }

    public DamageContainer getContainer() {
        return container;
    }

    public DamageSource getSource() {
        return source;
    }

    public float getOriginalAmount() {
        return originalAmount;
    }

    public float getAmount() {
        return amount;
    }

    /**
     * Changes only this field and never the container, unlike NeoForge, where setAmount writes the
     * new damage into the DamageContainer that the hurt code then applies.
     */
    public void setAmount(float amount) {
        this.amount = amount;
    }
}
