/*
 * Carries a table work session update to the client: a session id, a dimension identifier string,
 * the table position and a chunk index, where the constant STOP is -1. The constructor checks the
 * session, dimension and chunk index, and read rebuilds through it, so malformed received data
 * throws IllegalArgumentException.
 */
package de.ixvenia.dtccore.network;

import de.ixvenia.dtccore.DtcCore;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record TableWorkSoundPayload(
        long sessionId,
        String dimension,
        BlockPos tablePos,
        int chunkIndex
) implements CustomPacketPayload {
    public static final int STOP = -1;
    public static final Type<TableWorkSoundPayload> TYPE =
            new Type<>(DtcCore.id("table_work_sound"));
    public static final StreamCodec<RegistryFriendlyByteBuf, TableWorkSoundPayload> CODEC =
            StreamCodec.ofMember(TableWorkSoundPayload::write, TableWorkSoundPayload::read);

    public TableWorkSoundPayload {
        // Session ids must be positive, the dimension must parse as an Identifier within the 256
        // characters the codec allows, and chunkIndex must lie between STOP (-1) and 2.
        if (sessionId <= 0 || dimension.length() > 256
                || Identifier.tryParse(dimension) == null
                || chunkIndex < STOP || chunkIndex > 2) {
            throw new IllegalArgumentException("Invalid table recording session");
        }
        tablePos = tablePos.immutable();
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeLong(this.sessionId);
        buffer.writeUtf(this.dimension, 256);
        buffer.writeBlockPos(this.tablePos);
        // The index fits one byte and is read back with signed readByte, so STOP goes out as 0xFF
        // and returns as -1.
        buffer.writeByte(this.chunkIndex);
    }

    private static TableWorkSoundPayload read(RegistryFriendlyByteBuf buffer) {
        return new TableWorkSoundPayload(
                buffer.readLong(),
                buffer.readUtf(256),
                buffer.readBlockPos(),
                buffer.readByte()
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
