/*
 * Carries a player's danger state to the client: a protection mask, the active DangerZone, a
 * countdown with its maximum, a signed display rate, a shelter flag and a low-warning threshold.
 * read builds the record through the compact constructor, so received bytes face the same range
 * checks as locally built values, and write and read must keep one field order and encoding.
 */
package de.ixvenia.dtccore.network;

import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.api.DangerZone;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record DangerStatePayload(
        int protectionMask,
        DangerZone activeZone,
        int remainingTicks,
        int maximumTicks,
        int displayRatePerSecond,
        boolean sheltered,
        int lowWarningTicks
) implements CustomPacketPayload {
    public static final Type<DangerStatePayload> TYPE = new Type<>(DtcCore.id("danger_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DangerStatePayload> CODEC =
            StreamCodec.ofMember(DangerStatePayload::write, DangerStatePayload::read);

    public DangerStatePayload {
        // The mask must fit in four bits (0 to 15), so it fits the single byte write uses and
        // comes back unchanged through readUnsignedByte.
        if (protectionMask < 0 || protectionMask > 0xF) {
            throw new IllegalArgumentException("mask");
        }
        // The timer maximum is fixed at 3600 ticks.
        if (remainingTicks < 0 || maximumTicks != 3600
                || remainingTicks > maximumTicks) {
            throw new IllegalArgumentException("timer");
        }
        if (displayRatePerSecond < -20 || displayRatePerSecond > 10) {
            throw new IllegalArgumentException("display rate");
        }
        if (lowWarningTicks < 0 || lowWarningTicks > maximumTicks) {
            throw new IllegalArgumentException("low warning");
        }
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeByte(this.protectionMask);
        // The zone travels as its ordinal in one byte, so reordering DangerZone constants changes
        // what received values mean.
        buffer.writeByte(this.activeZone.ordinal());
        buffer.writeVarInt(this.remainingTicks);
        buffer.writeVarInt(this.maximumTicks);
        // The rate goes out as a signed byte and is read with readByte: -20 is sent as 0xEC and
        // comes back as -20, where readUnsignedByte would give 236 and fail the range check.
        buffer.writeByte(this.displayRatePerSecond);
        buffer.writeBoolean(this.sheltered);
        buffer.writeVarInt(this.lowWarningTicks);
    }

    private static DangerStatePayload read(RegistryFriendlyByteBuf buffer) {
        int mask = buffer.readUnsignedByte();
        int zoneOrdinal = buffer.readUnsignedByte();
        DangerZone[] zones = DangerZone.values();
        if (zoneOrdinal >= zones.length) {
            throw new IllegalArgumentException("danger zone");
        }
        return new DangerStatePayload(mask, zones[zoneOrdinal], buffer.readVarInt(), buffer.readVarInt(),
                buffer.readByte(), buffer.readBoolean(), buffer.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
