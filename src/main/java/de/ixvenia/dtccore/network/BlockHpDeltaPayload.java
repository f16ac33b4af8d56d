/*
 * Carries one block's HP state: main and barricade HP with their maxima, a flag bitfield, material
 * and stage bytes, and a removed marker. write and read must keep the same order: position, five
 * VarInts, two bytes, one boolean. ChunkBlockHpPayload encodes each of its records with this
 * CODEC, so any change here also changes that payload's wire form.
 */
package de.ixvenia.dtccore.network;

import de.calsator.neofab.Bruecke2;
import de.ixvenia.dtccore.DtcCore;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server-autoritativer HP-Zustand eines Blocks.
 */
public record BlockHpDeltaPayload(
     // BlockPos des Blocks.
     BlockPos pos,
     // Wire-Feld für aktuelle HP.
     int currentHp,
     // Wire-Feld für maximale HP.
     int maxHp,
     // Wire-Feld für aktuelle Barrikaden-HP.
     int barricadeHp,
     // Wire-Feld für maximale Barrikaden-HP.
     int barricadeMaxHp,
     // Wire-Bitfeld für Flags.
     int flags,
     // Wire-Feld für numerische MaterialId.
     byte material,
     // Wire-Feld für die Stufe.
     byte stage,
     // Wire-Feld für Entfernung.
     boolean removed) implements CustomPacketPayload {

    public static final Type<BlockHpDeltaPayload> TYPE = new Type<>(DtcCore.id("block_hp_delta"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BlockHpDeltaPayload> CODEC =
            StreamCodec.ofMember(BlockHpDeltaPayload::write, BlockHpDeltaPayload::read);

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBlockPos(this.pos);
        // VarInt keeps small HP values short on the wire; negative ints still round-trip but take
        // the full five bytes.
        buffer.writeVarInt(this.currentHp);
        buffer.writeVarInt(this.maxHp);
        buffer.writeVarInt(this.barricadeHp);
        buffer.writeVarInt(this.barricadeMaxHp);
        buffer.writeVarInt(this.flags);
        // read takes these back with plain readByte, so writeByteB must emit exactly one byte per
        // value to keep the stream aligned.
        Bruecke2.writeByteB(buffer, this.material);
        Bruecke2.writeByteB(buffer, this.stage);
        buffer.writeBoolean(this.removed);
    }

    private static BlockHpDeltaPayload read(RegistryFriendlyByteBuf buffer) {
        BlockPos pos = buffer.readBlockPos();
        int currentHp = buffer.readVarInt();
        int maxHp = buffer.readVarInt();
        int barricadeHp = buffer.readVarInt();
        int barricadeMaxHp = buffer.readVarInt();
        int flags = buffer.readVarInt();
        byte material = buffer.readByte();
        byte stage = buffer.readByte();
        return new BlockHpDeltaPayload(pos, currentHp, maxHp, barricadeHp, barricadeMaxHp, flags,
                material, stage, buffer.readBoolean());
    }

    /**
     * Entfernt-Markierung bei voller HP: kennzeichnet einen Reset auf maximale HP.
     */
    public boolean fullHpReset() {
        // True only for a removed record with a positive maximum and full current HP, such as 40
        // of 40. The maxHp check excludes 0 of 0, and 39 of 40 fails the equality.
        return this.removed && this.maxHp > 0 && this.currentHp == this.maxHp;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
