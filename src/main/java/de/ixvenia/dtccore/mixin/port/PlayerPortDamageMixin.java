/*
 * Calls PortDamageEvents.firePost with the player whenever Player.m_6475_ returns, matching the
 * post hook LivingEntityPortDamageMixin places on LivingEntity.m_6475_.
 */
package de.ixvenia.dtccore.mixin.port;

import de.ixvenia.dtccore.port.PortDamageEvents;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Feuert das Port-Damage-Post-Event auch am Ende von
 * {@code Player.m_6475_}.
 */
@Mixin(Player.class)
public abstract class PlayerPortDamageMixin {

    @Inject(method = "m_6475_(Lnet/minecraft/world/damagesource/DamageSource;F)V",
            at = @At("RETURN"))
    private void dtc$damagePost(DamageSource source, float amount, CallbackInfo info) {
        // The cast through Object is needed because the mixin class does not extend Player; at
        // runtime this is the Player instance.
        PortDamageEvents.firePost((Player) (Object) this);
    }
}
