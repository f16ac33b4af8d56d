/*
 * Event types for damage outcomes: the nested Post is an immutable record of the damage source,
 * the amount before and after reductions, and the absorption the hit used. SharedDamageEvents
 * builds it and posts it on the Forge bus once damage has landed.
 */
package de.ixvenia.dtccore.port201.event;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;

/**
 * Damage notifications including the absorption consumed by a hit (see {@link SharedDamageEvents}).
 * Only {@link Post} exists.
 */
public abstract class LivingDamageEvent extends LivingEvent {
    protected LivingDamageEvent(LivingEntity entity) {
        super(entity);
    }

    /** Fired after damage was applied. */
    public static class Post extends LivingDamageEvent {
        private final DamageSource source;
        /**
         * When SharedDamageEvents recorded no amount for this hit, this equals newDamage.
         */
        private final float originalDamage;
        private final float newDamage;
        /**
         * SharedDamageEvents derives this as absorption before the hit minus absorption after,
         * floored at zero; 6 before and 2 after gives 4.
         */
        private final float absorptionReduction;

        public Post(LivingEntity entity, DamageSource source, float originalDamage, float newDamage,
                float absorptionReduction) {
            super(entity);
            this.source = source;
            this.originalDamage = originalDamage;
            this.newDamage = newDamage;
            this.absorptionReduction = absorptionReduction;
        }

        public DamageSource getSource() {
            return source;
        }

        public float getOriginalDamage() {
            return originalDamage;
        }

        public float getNewDamage() {
            return newDamage;
        }

        /** Absorption the hit actually consumed. */
        public float getAbsorptionReduction() {
            return absorptionReduction;
        }
    }
}
