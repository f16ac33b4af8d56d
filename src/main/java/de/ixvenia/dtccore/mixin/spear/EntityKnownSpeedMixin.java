/*
 * Gives every entity a sampled speed: at the head of m_6075_ the delta between the current
 * position and the stored baseline becomes the known speed, and then the baseline moves to the
 * current position. At the head of m_20090_ the baseline is dropped. KnownSpeedHolder callers read
 * the last stored delta.
 */
package de.ixvenia.dtccore.mixin.spear;

import de.ixvenia.dtccore.port.KnownSpeedHolder;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tracks the entity's position delta once per tick and exposes it as the
 * last known speed.
 */
@Mixin(Entity.class)
public abstract class EntityKnownSpeedMixin implements KnownSpeedHolder {

    @Unique
    private Vec3 b7core$lastKnownSpeed = Vec3.f_82478_;
    @Unique
    private Vec3 b7core$lastKnownPosition;

    @Inject(method = "m_6075_()V", at = @At("HEAD"))
    private void b7core$computeSpeed(CallbackInfo info) {
        Vec3 position = ((Entity) (Object) this).m_20182_();
        // With no baseline (on the first call or after a reset), the baseline becomes the current
        // position, so the delta is taken between the position and itself.
        if (this.b7core$lastKnownPosition == null) {
            this.b7core$lastKnownPosition = position;
        }
        this.b7core$lastKnownSpeed = position.m_82546_(this.b7core$lastKnownPosition);
        this.b7core$lastKnownPosition = position;
    }

    @Inject(method = "m_20090_()V", at = @At("HEAD"))
    private void b7core$resetKnownPosition(CallbackInfo info) {
        // Clear the baseline so the next tick does not report movement.
        this.b7core$lastKnownPosition = null;
    }

    @Override
    public Vec3 b7core$lastKnownSpeed() {
        return this.b7core$lastKnownSpeed;
    }
}
