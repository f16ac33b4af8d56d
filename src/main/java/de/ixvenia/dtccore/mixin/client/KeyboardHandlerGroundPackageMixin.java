/*
 * Gives the ground-package controls a veto over key-mapping updates for each keyboard event.
 */
package de.ixvenia.dtccore.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.platform.InputConstants;

import de.ixvenia.dtccore.client.GroundPackageControls;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A key the ground package claims is not dispatched to the key mappings. */
@Mixin(KeyboardHandler.class)
abstract class KeyboardHandlerGroundPackageMixin {
    /**
     * Every KeyMapping.set call in keyPress is wrapped. argsOnly fetches the KeyEvent parameter,
     * so the veto judges the full event rather than only the key and the pressed flag.
     */
    @WrapOperation(
            method = "keyPress(JILnet/minecraft/client/input/KeyEvent;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/KeyMapping;set(Lcom/mojang/blaze3d/platform/InputConstants$Key;Z)V"))
    private void dtcCore$packageKey(InputConstants.Key key, boolean down, Operation<Void> original,
            @Local(argsOnly = true) KeyEvent event) {
        // On a veto, the mapping's down state is not updated for this event at all, while the rest
        // of keyPress still runs.
        if (!GroundPackageControls.blocksKeyboardDispatch(event)) {
            original.call(key, down);
        }
    }
}
