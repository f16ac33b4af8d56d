// Stand-in for the loader's LivingDamageEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingDamageEvent extends LivingEvent {
    protected LivingDamageEvent(LivingEntity entity) {
        super(entity);
    }

    // Fired after the damage was applied: the source, the damage of the hit and the health
    // actually lost.
    public static class Post extends LivingDamageEvent {
        private final DamageSource source;
        private final float damage;
        private final float healthDamage;

        public Post(LivingEntity entity, DamageSource source, float damage, float healthDamage) {
            super(entity);
            this.source = source;
            this.damage = damage;
            this.healthDamage = healthDamage;
        }

        public DamageSource getSource() {
            return source;
        }

        public float getHealthDamage() {
            return healthDamage;
        }
    }
}
