/*
 * Routes the arrow's damaging call on the entity it hits through the draw-control scope. The scope
 * receives the values onHitEntity already computed, so it does not have to recompute them.
 */
package de.ixvenia.dtccore.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import de.ixvenia.dtccore.archery.DrawControlDamageScope;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Carries the arrow's hit on its target into the draw-control damage scope, with the speed, the
 * arrow's base damage and the damage before any critical bonus as onHitEntity computed them.
 */
@Mixin(AbstractArrow.class)
abstract class AbstractArrowDrawControlHitMixin {
    /**
     * require and allow of 1 make loading fail unless onHitEntity contains exactly one
     * hurtOrSimulate call. Each ordinal-0 local is the first local of its type in that method, so
     * speed, base and preCritical depend on vanilla's local order.
     */
    @WrapOperation(
            method = "onHitEntity(Lnet/minecraft/world/phys/EntityHitResult;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Entity;hurtOrSimulate(Lnet/minecraft/world/damagesource/DamageSource;F)Z"),
            require = 1,
            allow = 1)
    private boolean dtc$primaryHit(Entity target, DamageSource source, float amount, Operation<Boolean> original,
            @Local(ordinal = 0) float speed, @Local(ordinal = 0) double base, @Local(ordinal = 0) int preCritical) {
        // The supplier replays the vanilla call with the untouched target, source and amount;
        // whatever the scope returns is the hurt result that onHitEntity sees.
        return DrawControlDamageScope.primary((AbstractArrow) (Object) this, target, source, amount,
                speed, base, preCritical, () -> original.call(target, source, amount));
    }
}
