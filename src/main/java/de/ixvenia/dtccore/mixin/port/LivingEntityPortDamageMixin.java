/*
 * Runs LivingEntity damage through PortDamageEvents at two points: inside m_6469_ the amount
 * argument is replaced by whatever fireIncoming returns, right before the first call to m_5803_,
 * and when m_6475_ returns firePost is called with the entity.
 */
package de.ixvenia.dtccore.mixin.port;

import de.ixvenia.dtccore.port.PortDamageEvents;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Feuert die Port-Damage-Events: eingehender Schaden (veränderbar)
 * und ein Post-Event nach der Schadensanwendung.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityPortDamageMixin {

    /**
     * Ersetzt den Schadenswert vor dem ersten Aufruf von {@code m_5803_}.
     */
    @ModifyVariable(
            method = "m_6469_(Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;m_5803_()Z",
                    ordinal = 0),
            argsOnly = true)
    private float dtc$incomingDamage(float amount, DamageSource source) {
        // The returned float becomes the amount that m_6469_ works with from this point on;
        // listeners receive the original value together with the entity and the source.
        return PortDamageEvents.fireIncoming((LivingEntity) (Object) this, source, amount);
    }

    @Inject(method = "m_6475_(Lnet/minecraft/world/damagesource/DamageSource;F)V",
            at = @At("RETURN"))
    private void dtc$damagePost(DamageSource source, float amount, CallbackInfo info) {
        // Only the entity is handed over; the source and amount of this call are not passed to
        // firePost.
        PortDamageEvents.firePost((LivingEntity) (Object) this);
    }
}
