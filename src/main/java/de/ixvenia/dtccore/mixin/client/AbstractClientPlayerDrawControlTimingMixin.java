/*
 * Feeds the field-of-view zoom of a drawing bow through DrawControlTiming by rewriting the ticks
 * of use that the zoom reads.
 */
package de.ixvenia.dtccore.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.ixvenia.dtccore.archery.DrawControlTiming;

import net.minecraft.client.player.AbstractClientPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** The field of view reads the bow's ticks drawn scaled by DrawControlTiming to the 20-tick full draw. */
@Mixin(AbstractClientPlayer.class)
abstract class AbstractClientPlayerDrawControlTimingMixin {
    /**
     * Every getTicksUsingItem call in getFieldOfViewModifier is wrapped. DrawControlTiming
     * receives the raw ticks first, then the item in use and the player, so the scaling can depend
     * on what the player is holding.
     */
    @WrapOperation(
            method = "getFieldOfViewModifier(ZF)F",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/player/AbstractClientPlayer;getTicksUsingItem()I"))
    private int dtc$bowTicks(AbstractClientPlayer player, Operation<Integer> original) {
        return DrawControlTiming.clientBowTicks(original.call(player), player.getUseItem(), player);
    }
}
