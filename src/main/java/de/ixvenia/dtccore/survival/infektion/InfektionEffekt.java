package de.ixvenia.dtccore.survival.infektion;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

/**
 * Statuseffekt der Infektion: reine Anzeige, der Verlauf wird in {@link InfektionService} berechnet.
 */
public final class InfektionEffekt extends MobEffect {
    public InfektionEffekt() {
        // The second argument is the effect colour as RGB.
        super(MobEffectCategory.HARMFUL, 0x5E7A2E);
    }

    /** Der Effekt tickt nie selbst */
    @Override
    public boolean shouldApplyEffectTickThisTick(int tickCount, int amplifier) {
        // Since this never returns true, applyEffectTick is not invoked. All progress is computed
        // in InfektionService.
        return false;
    }

    @Override
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        return true;
    }

}
