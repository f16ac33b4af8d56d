/*
 * Client-to-server payload that reports a mining intent on a block, with the hit face and a
 * sequence number. The codec writes the block position, the face ordinal as one byte, and a
 * VarInt. handle passes the decoded values to BlockHpService.handleMiningIntent.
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

public record BlockHitIntentPayload(BlockPos pos, Direction face, int sequence) implements CustomPacketPayload {
    public static final Type<BlockHitIntentPayload> TYPE = new Type<>(DtcCore.id("block_hit_intent"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BlockHitIntentPayload> CODEC = StreamCodec.ofMember(
            BlockHitIntentPayload::write, BlockHitIntentPayload::read
    );

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBlockPos(pos);
        // Only the ordinal is sent, so both sides must share the same Direction order.
        buffer.writeByte(face.ordinal());
        buffer.writeVarInt(sequence);
    }

    private static BlockHitIntentPayload read(RegistryFriendlyByteBuf buffer) {
        BlockPos pos = buffer.readBlockPos();
        // The byte is read unsigned, giving 0 to 255. Any index at or past the Direction count,
        // such as 200, falls back to UP instead of throwing.
        int faceIndex = buffer.readUnsignedByte();
        Direction face = faceIndex < Direction.values().length ? Direction.values()[faceIndex] : Direction.UP;
        return new BlockHitIntentPayload(pos, face, buffer.readVarInt());
    }

    public static void handle(BlockHitIntentPayload payload, IPayloadContext context) {
        // The call is deferred through enqueueWork and does nothing when the context's player is
        // not a ServerPlayer.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                BlockHpService.handleMiningIntent(player, payload.pos, payload.face, payload.sequence);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
