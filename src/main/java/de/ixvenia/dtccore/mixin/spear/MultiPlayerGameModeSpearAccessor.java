package de.ixvenia.dtccore.mixin.spear;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Accessor used by {@link MinecraftSpearAttackMixin} to trigger the private
 * {@code MultiPlayerGameMode.m_105297_()V} method, which synchronises the client-side
 * selected item to the server before a stab packet is sent.
 */
@Mixin(MultiPlayerGameMode.class)
public interface MultiPlayerGameModeSpearAccessor {
    /**
     * The interface is applied to MultiPlayerGameMode, which lets the attack mixin cast to it and
     * call the private method.
     */
    @Invoker("m_105297_")
    void b7core$ensureHasSentCarriedItem();
}
