/*
 * Encodes an item prototype and an amount: the stack through ItemStack.STREAM_CODEC and the amount
 * as a VarInt. Validation lives in the compact constructor, which read also uses, so bad decoded
 * data fails the same way as bad local input.
 */
package de.ixvenia.dtccore.network;

import de.ixvenia.dtccore.DtcCore;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/// Bestätigung einer übernommenen Item-Menge; der Prototyp wird auf Anzahl 1 normalisiert.
public record ConfirmedItemNoticePayload(ItemStack prototype, int amount) implements CustomPacketPayload {
    public static final Identifier CHANNEL = DtcCore.id("confirmed_item_notice");

    public static final Type<ConfirmedItemNoticePayload> TYPE = new Type<>(CHANNEL);
    public static final StreamCodec<RegistryFriendlyByteBuf, ConfirmedItemNoticePayload> CODEC =
            StreamCodec.ofMember(ConfirmedItemNoticePayload::write, ConfirmedItemNoticePayload::read);

    public ConfirmedItemNoticePayload {
        // A null or empty stack, or an amount of zero or less, is rejected. The quantity travels
        // in amount, not in the stack count.
        if (prototype == null || prototype.isEmpty() || amount <= 0)
            throw new IllegalArgumentException(
                    "Confirmed item notice requires a positive item amount");
        // For a stack of 16 with amount 16, the record keeps amount 16 and a count-1 copy as
        // prototype, not the caller's stack.
        prototype = prototype.copyWithCount(1);
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // The encode order of stack then VarInt must match the decode order in read.
        ItemStack.STREAM_CODEC.encode(buffer, this.prototype);
        buffer.writeVarInt(this.amount);
    }

    private static ConfirmedItemNoticePayload read(RegistryFriendlyByteBuf buffer) {
        return new ConfirmedItemNoticePayload(
                ItemStack.STREAM_CODEC.decode(buffer), buffer.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
