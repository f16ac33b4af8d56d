// Stand-in for the loader's PacketDistributor: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.network;

import de.calsator.neofab.neoforge.network.registration.NetworkRegistry;
import java.util.List;
import java.util.function.Function;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

// Sends payloads from the server: each goes through its codec, then to the client's handler
// when a client runs for that player, otherwise onto the player's connection (its sent list).
public class PacketDistributor {
    // Set by the start when a client runs: the client-side player of a server player, or null
    // when that player has no client here.
    public static Function<ServerPlayer, Player> clientOf;

    /**
     * The client's handler runs before this call returns, unlike NeoForge, which queues the packet
     * on the player's connection.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload received = NetworkRegistry.transmit(
                NetworkRegistry.Direction.TO_CLIENT, payload, player.level().registryAccess());
        Player client = clientOf == null ? null : clientOf.apply(player);
        if (client != null && NetworkRegistry.handleOnClient(client, received)) {
            return;
        }
        if (player.connection != null) {
            player.connection.sentPayloads.add(received);
        }
    }

    // Every other player in the entity's level (the stand-in tracks whole levels).
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        for (ServerPlayer player : List.copyOf(level.players())) {
            if (player != entity) {
                sendToPlayer(player, payload);
            }
        }
    }
}
