/*
 * Gives ClientBlockAttackController a veto over vanilla held-attack handling. At the head of
 * Minecraft.continueAttack, the controller is asked with the client and the mouse-held flag. A
 * true answer cancels the whole vanilla method for that call.
 */
package de.ixvenia.dtccore.mixin.client;

import de.ixvenia.dtccore.client.ClientBlockAttackController;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
abstract class MinecraftManagedBlockAttackMixin {

    @Inject(method = "continueAttack", at = @At("HEAD"), cancellable = true)
    private void dtc$suppressVanillaHeldSwing(boolean mouseHeld, CallbackInfo info) {
        if (ClientBlockAttackController.suppressVanillaContinuousAttack((Minecraft) (Object) this, mouseHeld)) {
            info.cancel();
        }
    }
}
