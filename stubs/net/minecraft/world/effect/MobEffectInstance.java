// Stand-in for the game's MobEffectInstance: plain, only what b7_core calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance {
    public static final int INFINITE_DURATION = -1;

    private final Holder<MobEffect> effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this(effect, duration, 0, false, true, true);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient,
            boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public boolean isInfiniteDuration() {
        return duration == INFINITE_DURATION;
    }

    // Takes over a stronger amplifier or a longer duration of the same effect; true when changed.
    public boolean update(MobEffectInstance other) {
        boolean changed = false;
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && longer(other.duration, duration)) {
            duration = other.duration;
            changed = true;
        }
        // Copies all three flags whenever any differs; the game changes ambient only when the new
        // instance is not ambient or something else changed.
        if (other.ambient != ambient || other.visible != visible || other.showIcon != showIcon) {
            ambient = other.ambient;
            visible = other.visible;
            showIcon = other.showIcon;
            changed = true;
        }
        return changed;
    }

    private static boolean longer(int candidate, int current) {
        if (current == INFINITE_DURATION) return false;
        return candidate == INFINITE_DURATION || candidate > current;
    }

    // One tick on the entity; false once the effect has run out or asked to end.
    public boolean tick(ServerLevel level, LivingEntity entity) {
        if (duration == 0) return false;
        if (effect.value().shouldApplyEffectTickThisTick(duration, amplifier)
                && !effect.value().applyEffectTick(level, entity, amplifier)) {
            return false;
        }
        if (duration > 0) duration--;
        return duration != 0;
    }
}
