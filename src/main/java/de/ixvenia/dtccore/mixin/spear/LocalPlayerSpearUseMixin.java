package de.ixvenia.dtccore.mixin.spear;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.ixvenia.dtccore.port.UseEffects;
import de.ixvenia.dtccore.registry.ModDataComponents;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Client-side use-item check: while using an item whose {@code UseEffects} allow
 * sprinting at full speed, the player is not treated as using an item for
 * movement and sprint prediction.
 */
@Mixin(LocalPlayer.class)
public abstract class LocalPlayerSpearUseMixin {
    /**
     * Wraps the m_6117_ calls in both target methods; with require = 3, loading fails if fewer
     * than three call sites are wrapped.
     */
    @WrapOperation(
            method = {
                    "m_8107_()V",
                    "m_264082_()Z"
            },
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/player/LocalPlayer;m_6117_()Z"
            ),
            require = 3
    )
    private boolean b7core$useEffects(LocalPlayer player, Operation<Boolean> original) {
        // Not using an item stays false, with no component lookup.
        if (!original.call(player)) {
            return false;
        }
        UseEffects effects = ModDataComponents.USE_EFFECTS.get(player.m_21211_());
        // Reports "not using" only when the component exists, allows sprinting and keeps at least
        // full speed; a multiplier of 0.9 still counts as using.
        return effects == null || !effects.canSprint() || effects.speedMultiplier() < 1.0F;
    }
}
