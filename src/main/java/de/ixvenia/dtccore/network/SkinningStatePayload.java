/*
 * Sends a skinning session's progress to the client: session id, target UUID, elapsed and total
 * ticks, a state byte (START, UPDATE, STOP or COMPLETE), the harvest action, the tool's item id
 * string and the carcass freshness. write and read walk the fields in the same order, and both
 * enums travel as one-byte ordinals.
 */
package de.ixvenia.dtccore.network;

import de.calsator.neofab.Bruecke2;
import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.survival.carcass.CarcassState;
import de.ixvenia.dtccore.survival.harvesting.HarvestAction;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SkinningStatePayload(
        long sessionId,
        UUID targetId,
        int elapsedTicks,
        int durationTicks,
        byte state,
        HarvestAction action,
        String toolItemId,
        CarcassState freshness
) implements CustomPacketPayload {
    /**
     * Values for the state field; the record itself accepts any byte.
     */
    public static final byte START = 0;
    public static final byte UPDATE = 1;
    public static final byte STOP = 2;
    public static final byte COMPLETE = 3;
    public static final Type<SkinningStatePayload> TYPE =
            new Type<>(DtcCore.id("skinning_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SkinningStatePayload> CODEC =
            StreamCodec.ofMember(SkinningStatePayload::write, SkinningStatePayload::read);

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeLong(this.sessionId);
        buffer.writeUUID(this.targetId);
        buffer.writeVarInt(this.elapsedTicks);
        buffer.writeVarInt(this.durationTicks);
        Bruecke2.writeByteB(buffer, this.state);
        // Enums go out as ordinal bytes and come back through readUnsignedByte into byOrdinal, so
        // reordering HarvestAction or CarcassState constants changes the meaning of received
        // values.
        buffer.writeByte(this.action.ordinal());
        // Both sides use the same 256-character limit for the tool item id.
        buffer.writeUtf(this.toolItemId, 256);
        buffer.writeByte(this.freshness.ordinal());
    }

    private static SkinningStatePayload read(RegistryFriendlyByteBuf buffer) {
        return new SkinningStatePayload(
                buffer.readLong(),
                buffer.readUUID(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readByte(),
                HarvestAction.byOrdinal(buffer.readUnsignedByte()),
                buffer.readUtf(256),
                CarcassState.byOrdinal(buffer.readUnsignedByte())
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
