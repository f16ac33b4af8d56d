package de.ixvenia.dtccore.mixin;

import de.ixvenia.dtccore.tier.TieredToolSystem;

import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerCreativeTierMixin {
    @Shadow public ServerPlayer player;

    @Inject(
            method = "handleSetCreativeModeSlot",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread",
                    shift = At.Shift.AFTER
            )
    )
    private void dtc$assignFreshCreativeTier(
            ServerboundSetCreativeModeSlotPacket packet,
            CallbackInfo ci
    ) {
        // Only players with infinite materials get a tier; the stack from the packet is tagged once on
        // the server thread, before the vanilla handler uses it.
        if (player.hasInfiniteMaterials()) {
            TieredToolSystem.assignCreativeTier(packet.itemStack(), player.getRandom());
        }
    }
}
