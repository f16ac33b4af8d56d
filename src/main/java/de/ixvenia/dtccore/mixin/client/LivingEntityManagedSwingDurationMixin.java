/*
 * Lets ClientBlockAttackController override an entity's swing animation length. When the
 * controller reports a positive active tick count for the entity, getModifiedSwingDuration returns
 * that count instead of the vanilla value.
 */
package de.ixvenia.dtccore.mixin.client;

import de.ixvenia.dtccore.client.ClientBlockAttackController;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
abstract class LivingEntityManagedSwingDurationMixin {

    @Inject(method = "getModifiedSwingDuration", at = @At("HEAD"), cancellable = true)
    private void dtc$useManagedSwingDuration(CallbackInfoReturnable<Integer> cir) {
        LivingEntity entity = (LivingEntity) (Object) this;
        int activeTicks = ClientBlockAttackController.activeAnimationTicks(entity);

        // Zero or a negative count means no managed animation, so vanilla computes the duration.
        if (activeTicks > 0) {
            cir.setReturnValue(activeTicks);
        }
    }
}
