// Stand-in for the loader's ClientPacketDistributor: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.client.network;

import de.calsator.neofab.neoforge.network.registration.NetworkRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPacketDistributor {
    private ClientPacketDistributor() {
    }

    /**
     * Runs the payload through its codec, keeps the copy on the connection (what went over the
     * wire) and hands it to the server's handler when the connection has a server-side player.
     * Without a connection nothing is sent.
     */
    public static void sendToServer(CustomPacketPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientPacketListener connection = minecraft.getConnection();
        if (connection == null || minecraft.level == null) {
            return;
        }
        CustomPacketPayload received = NetworkRegistry.transmit(NetworkRegistry.Direction.TO_SERVER, payload,
                minecraft.level.registryAccess());
        connection.send(received);
        if (connection.serverPlayer() != null) {
            NetworkRegistry.handleOnServer(connection.serverPlayer(), received);
        }
    }
}
