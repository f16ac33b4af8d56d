/*
 * Carries the full set of HP records for one chunk. The packed chunk position and a VarInt count
 * come first, then each record through BlockHpDeltaPayload.CODEC. The compact constructor copies
 * the list and caps its size, and read checks the count before allocating.
 */
package de.ixvenia.dtccore.network;

import de.ixvenia.dtccore.DtcCore;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.ChunkPos;

/**
 * Chunk-Vollabgleich der HP-Einträge.
 */
public record ChunkBlockHpPayload(
     // Position des Chunks.
     ChunkPos chunkPos,
     // Wire-Feld für records.
     List<BlockHpDeltaPayload> records) implements CustomPacketPayload {

    /**
     * The upper bound on records per payload, enforced both at construction and while decoding.
     */
    private static final int MAX_WIRE_RECORDS = 65536;

    public static final Type<ChunkBlockHpPayload> TYPE = new Type<>(DtcCore.id("chunk_block_hp"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ChunkBlockHpPayload> CODEC =
            StreamCodec.ofMember(ChunkBlockHpPayload::write, ChunkBlockHpPayload::read);

    public ChunkBlockHpPayload {
        // List.copyOf stores an unmodifiable list and throws NullPointerException for a null list
        // or element. Later changes to the caller's list therefore do not reach the payload.
        records = List.copyOf(records);
        if (records.size() > MAX_WIRE_RECORDS) throw new IllegalArgumentException("records");
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeLong(this.chunkPos.pack());
        buffer.writeVarInt(this.records.size());
        for (BlockHpDeltaPayload r : this.records) BlockHpDeltaPayload.CODEC.encode(buffer, r);
    }

    private static ChunkBlockHpPayload read(RegistryFriendlyByteBuf buffer) {
        ChunkPos chunkPos = ChunkPos.unpack(buffer.readLong());
        int count = buffer.readVarInt();
        // A negative or oversized count is rejected before the ArrayList is sized. A count of
        // 1000000 fails at once, while exactly 65536 is still accepted.
        if (count < 0 || count > MAX_WIRE_RECORDS) {
            throw new IllegalArgumentException("record count");
        }
        List<BlockHpDeltaPayload> records = new ArrayList<>(count);
        for (int i = 0; i < count; i++) records.add(BlockHpDeltaPayload.CODEC.decode(buffer));
        return new ChunkBlockHpPayload(chunkPos, records);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
