/*
 * Encodes a single experience amount as a VarInt under its own channel id. The compact constructor
 * rejects zero and negative amounts. Because read builds through it, a decoded non-positive value
 * also fails with IllegalArgumentException.
 */
package de.ixvenia.dtccore.network;

import de.ixvenia.dtccore.DtcCore;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/// A separately encodable amount, kept apart from inventory notices.
public record ConfirmedExperienceNoticePayload(int amount) implements CustomPacketPayload {
    public static final Identifier CHANNEL = DtcCore.id("confirmed_experience_notice");
    /**
     * TYPE wraps the same CHANNEL id, so both refer to one channel.
     */
    public static final Type<ConfirmedExperienceNoticePayload> TYPE = new Type<>(CHANNEL);
    public static final StreamCodec<RegistryFriendlyByteBuf, ConfirmedExperienceNoticePayload> CODEC =
            StreamCodec.ofMember(ConfirmedExperienceNoticePayload::write,
                    ConfirmedExperienceNoticePayload::read);

    public ConfirmedExperienceNoticePayload {
        // An amount of 0 or -5 throws here, on both the sending and the receiving side.
        if (amount <= 0)
            throw new IllegalArgumentException("Confirmed orb value must be positive");
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // VarInt keeps small positive amounts to one or two bytes.
        buffer.writeVarInt(amount);
    }

    private static ConfirmedExperienceNoticePayload read(RegistryFriendlyByteBuf buffer) {
        return new ConfirmedExperienceNoticePayload(buffer.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
