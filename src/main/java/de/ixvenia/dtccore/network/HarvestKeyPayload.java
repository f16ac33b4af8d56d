/*
 * Sends a harvest key press to the server, aimed either at an entity by id or at a table block.
 * The id doubles as a tag: the value TABLE_REQUEST means a BlockPos follows it on the wire, and
 * handle routes table requests to handleHarvestTableKey and all others to handleHarvestKey on
 * TimedInteractionService.
 */
package de.ixvenia.dtccore.network;

import de.calsator.neofab.neoforge.network.handling.IPayloadContext;
import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.server.TimedInteractionService;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

public record HarvestKeyPayload(
        int entityId,
        @Nullable BlockPos tablePos
) implements CustomPacketPayload {
    public static final int TABLE_REQUEST = -2;

    public HarvestKeyPayload(int entityId) {
        this(entityId, null);
    }

    public static HarvestKeyPayload table(BlockPos tablePos) {
        return new HarvestKeyPayload(TABLE_REQUEST, tablePos);
    }

    public static final Type<HarvestKeyPayload> TYPE =
            new Type<>(DtcCore.id("harvest_key"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HarvestKeyPayload> CODEC =
            StreamCodec.ofMember(HarvestKeyPayload::write, HarvestKeyPayload::read);

    public HarvestKeyPayload {
        // A position is present exactly when the id is TABLE_REQUEST, so new HarvestKeyPayload(-2)
        // and an entity id with a position both throw; read depends on this pairing to know
        // whether a BlockPos follows.
        if ((entityId == TABLE_REQUEST) != (tablePos != null)) {
            throw new IllegalArgumentException("Only table requests have a block position");
        }
        if (tablePos != null) {
            // An immutable copy keeps the record's position fixed if the caller later changes a
            // mutable BlockPos.
            tablePos = tablePos.immutable();
        }
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(this.entityId);
        if (this.tablePos != null) {
            buffer.writeBlockPos(this.tablePos);
        }
    }

    private static HarvestKeyPayload read(RegistryFriendlyByteBuf buffer) {
        int entityId = buffer.readVarInt();
        // For table(pos) the buffer holds VarInt -2 followed by the position; for entity 57 it
        // holds only VarInt 57.
        if (entityId == TABLE_REQUEST) {
            return HarvestKeyPayload.table(buffer.readBlockPos());
        }
        return new HarvestKeyPayload(entityId);
    }

    public static void handle(HarvestKeyPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            if (payload.tablePos != null) {
                TimedInteractionService.handleHarvestTableKey(player, payload.tablePos);
            } else {
                TimedInteractionService.handleHarvestKey(player, payload.entityId);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
