package de.ixvenia.dtccore.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.ixvenia.dtccore.archery.DrawControlTiming;

import net.minecraft.client.player.AbstractClientPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** The client's reading of the bow draw (ticks drawn and full draw) goes through DrawControlTiming. */
@Mixin(AbstractClientPlayer.class)
abstract class AbstractClientPlayerDrawControlTimingMixin {
    @WrapOperation(
            method = "getFieldOfViewModifier(ZF)F",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/player/AbstractClientPlayer;getTicksUsingItem()I"))
    private int dtc$bowTicks(AbstractClientPlayer player, Operation<Integer> original) {
        return DrawControlTiming.clientBowTicks(original.call(player), player.getUseItem(), player);
    }

    @ModifyConstant(method = "getFieldOfViewModifier(ZF)F", constant = @Constant(floatValue = 20.0F))
    private float dtc$bowDuration(float duration) {
        AbstractClientPlayer player = (AbstractClientPlayer) (Object) this;
        return DrawControlTiming.clientBowDuration(duration, player.getUseItem(), player);
    }
}
