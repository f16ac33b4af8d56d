// Stand-in for the loader's LivingChangeTargetEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingChangeTargetEvent extends LivingEvent implements ICancellableEvent {
    private final LivingTargetType targetType;
    private LivingEntity newTarget;

    public LivingChangeTargetEvent(LivingEntity entity, LivingEntity newTarget, LivingTargetType targetType) {
        super(entity);
        this.newTarget = newTarget;
        this.targetType = targetType;
    }

    public LivingEntity getNewAboutToBeSetTarget() {
        return newTarget;
    }

    public void setNewAboutToBeSetTarget(LivingEntity newTarget) {
        this.newTarget = newTarget;
    }

    /**
     * Has only MOB_TARGET here; NeoForge's enum also has BEHAVIOR_TARGET.
     */
    public enum LivingTargetType {
        MOB_TARGET
    }
}
