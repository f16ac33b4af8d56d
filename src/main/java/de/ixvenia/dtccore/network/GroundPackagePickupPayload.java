/*
 * Sends the client's request to pick up a ground package entity, naming it by both its numeric
 * entity id and its UUID. The codec writes the id as a VarInt and then the UUID, and handle queues
 * work on the payload context that passes both values to GroundPackagePickupService.tryPickup.
 */
package de.ixvenia.dtccore.network;

import de.calsator.neofab.neoforge.network.handling.IPayloadContext;
import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.groundpackage.GroundPackagePickupService;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public record GroundPackagePickupPayload(
        int entityId,
        UUID entityUuid
) implements CustomPacketPayload {
    public static final Type<GroundPackagePickupPayload> TYPE =
            new Type<>(DtcCore.id("ground_package_pickup"));
    public static final StreamCodec<RegistryFriendlyByteBuf, GroundPackagePickupPayload> CODEC =
            StreamCodec.ofMember(GroundPackagePickupPayload::write, GroundPackagePickupPayload::read);

    public GroundPackagePickupPayload {
        // A null UUID fails here with NullPointerException, so write never has to handle one.
        Objects.requireNonNull(entityUuid);
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(this.entityId);
        buffer.writeUUID(this.entityUuid);
    }

    private static GroundPackagePickupPayload read(RegistryFriendlyByteBuf buffer) {
        // Fields are read in the order write sends them: the VarInt id first, then the UUID.
        return new GroundPackagePickupPayload(buffer.readVarInt(), buffer.readUUID());
    }

    public static void handle(GroundPackagePickupPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Senders that are not a ServerPlayer are ignored with no reply.
            if (context.player() instanceof ServerPlayer player) {
                GroundPackagePickupService.tryPickup(player, payload.entityId, payload.entityUuid);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
