/*
 * Registers a harmful food-poisoning status effect that drains player hunger. The effect ticks
 * only when the tick count is a multiple of the interval, and each pulse adds exhaustion scaled by
 * the amplifier. Entities that are not players carry the effect without any drain.
 */
package de.ixvenia.dtccore.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

public final class ModEffects {
    private static final int FOOD_POISONING_COLOR = 0x795548;
    /**
     * Twenty ticks between pulses, one second at the standard tick rate.
     */
    private static final int EXHAUSTION_INTERVAL_TICKS = 20;
    private static final float EXHAUSTION_PER_PULSE = 0.25F;

    public static final DeferredRegister<MobEffect> MOB_EFFECTS =
        DeferredRegister.create(Registries.MOB_EFFECT, "b7_core");

    public static final DeferredHolder<MobEffect, MobEffect> FOOD_POISONING =
        MOB_EFFECTS.register("food_poisoning", FoodPoisoningEffect::new);

    private ModEffects() {
    }

    private static final class FoodPoisoningEffect extends MobEffect {
        private FoodPoisoningEffect() {
            super(MobEffectCategory.HARMFUL, FOOD_POISONING_COLOR);
        }

        @Override
        public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
            if (entity instanceof Player player) {
                // Exhaustion grows linearly with level: amplifier 0 adds 0.25 per pulse, amplifier
                // 1 adds 0.5, amplifier 3 adds 1.0.
                player.causeFoodExhaustion(EXHAUSTION_PER_PULSE * (amplifier + 1));
            }
            // Returning true keeps the effect active, including on non-player entities that took
            // no drain.
            return true;
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int tickCount, int amplifier) {
            // Applies only on ticks divisible by 20, such as 40 or 20, and skips the 19 ticks in
            // between.
            return tickCount % EXHAUSTION_INTERVAL_TICKS == 0;
        }
    }
}
