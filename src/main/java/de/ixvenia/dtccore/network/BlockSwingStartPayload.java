/*
 * Client-to-server notice that a mining swing started on a block, with the hit face and a sequence
 * number. Its wire layout matches BlockHitIntentPayload: block position, face ordinal as one byte,
 * then a VarInt. The handler defers a call to BlockHpService.handleMiningStart for the sending
 * player.
 */
package de.ixvenia.dtccore.network;

import de.calsator.neofab.neoforge.network.handling.IPayloadContext;
import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.blockhp.BlockHpService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public record BlockSwingStartPayload(
     // BlockPos des Blocks.
     BlockPos pos,
     // Getroffene Blockseite.
     Direction face,
     // Wire-Feld für sequence.
     int sequence) implements CustomPacketPayload {
    public static final Type<BlockSwingStartPayload> TYPE = new Type<>(DtcCore.id("block_swing_start"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BlockSwingStartPayload> CODEC =
            StreamCodec.ofMember(BlockSwingStartPayload::write, BlockSwingStartPayload::read);

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBlockPos(this.pos);
        // Only the ordinal is written, so both sides must keep the same Direction order.
        buffer.writeByte(this.face.ordinal());
        buffer.writeVarInt(this.sequence);
    }

    private static BlockSwingStartPayload read(RegistryFriendlyByteBuf buffer) {
        BlockPos pos = buffer.readBlockPos();
        // The unsigned read yields 0 to 255. Indices beyond the Direction values, such as 7, map
        // to UP rather than throwing.
        int faceIndex = buffer.readUnsignedByte();
        Direction face = faceIndex < Direction.values().length ? Direction.values()[faceIndex] : Direction.UP;
        return new BlockSwingStartPayload(pos, face, buffer.readVarInt());
    }

    public static void handle(BlockSwingStartPayload payload, IPayloadContext context) {
        // Inside the deferred task, a context player that is not a ServerPlayer is ignored.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                BlockHpService.handleMiningStart(player, payload.pos, payload.face,
                        payload.sequence);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
