/*
 * Hooks both ends of Player.getCurrentItemAttackStrengthDelay. At the start, MeleeCadenceService
 * refreshes a server player's cadence. At the return, every player's native delay passes through
 * filterNativeDelay, which supplies the final value. On the server, the refresh therefore always
 * precedes the filter within the same call, while client players only go through the filter.
 */
package de.ixvenia.dtccore.mixin;

import de.ixvenia.dtccore.combat.MeleeCadenceService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Refreshes the melee cadence before the attack strength delay is computed and filters the resulting delay. */
@Mixin(Player.class)
abstract class PlayerMeleeCadenceMixin {

    @Inject(method = "getCurrentItemAttackStrengthDelay()F", at = @At("HEAD"))
    private void dtc$refreshCadence(CallbackInfoReturnable<Float> cir) {
        if ((Object) this instanceof ServerPlayer player) {
            MeleeCadenceService.refresh(player);
        }
    }

    @Inject(method = "getCurrentItemAttackStrengthDelay()F", at = @At("RETURN"), cancellable = true)
    private void dtc$ignoreOtherFamilyCadence(CallbackInfoReturnable<Float> cir) {
        // getReturnValueF reads the primitive float result without boxing.
        cir.setReturnValue(MeleeCadenceService.filterNativeDelay(
                (Player) (Object) this, cir.getReturnValueF()));
    }
}
