/*
 * Client-to-server payload that starts a brawling-light windup for a hand, with a sequence number.
 * It is encoded as an enum plus a VarInt and decoded through the canonical constructor. handle
 * defers BrawlingLightWindupService.start for a server player.
 */
package de.ixvenia.dtccore.network;

import de.calsator.neofab.neoforge.network.handling.IPayloadContext;
import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.server.BrawlingLightWindupService;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;

public record BrawlingLightStartPayload(
     // Benutzte Hand.
     InteractionHand hand,
     // Wire-Feld für sequence.
     int sequence) implements CustomPacketPayload {

    public static final Type<BrawlingLightStartPayload> TYPE = new Type<>(DtcCore.id("brawling_light_start"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BrawlingLightStartPayload> CODEC =
            StreamCodec.ofMember(BrawlingLightStartPayload::write, BrawlingLightStartPayload::read);

    /**
     * A null hand fails with NullPointerException here. Because read also builds through this
     * constructor, the check covers both local and decoded payloads.
     */
    public BrawlingLightStartPayload {
        Objects.requireNonNull(hand);
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // writeEnum and readEnum carry the ordinal, so both sides must share InteractionHand's
        // constant order.
        buffer.writeEnum(this.hand);
        buffer.writeVarInt(this.sequence);
    }

    private static BrawlingLightStartPayload read(RegistryFriendlyByteBuf buffer) {
        return new BrawlingLightStartPayload(buffer.readEnum(InteractionHand.class), buffer.readVarInt());
    }

    public static void handle(BrawlingLightStartPayload payload, IPayloadContext context) {
        // Nothing happens when the context's player is not a ServerPlayer.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                BrawlingLightWindupService.start(player, payload.hand, payload.sequence);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
