// Stand-in for the game's ClientPacketListener: plain, only what b7_core calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * The client's connection to a server. It knows the server-side player it speaks for when that
 * server runs here; the payloads sent over it are kept in order.
 */
public class ClientPacketListener {
    private final @Nullable ServerPlayer serverPlayer;
    private final List<CustomPacketPayload> sent = new ArrayList<>();

    public ClientPacketListener(@Nullable ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    public @Nullable ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    public void send(CustomPacketPayload payload) {
        // The payload is only recorded here, while the game's listener sends it over the
        // connection.
        sent.add(payload);
    }

    public List<CustomPacketPayload> sentPayloads() {
        return Collections.unmodifiableList(sent);
    }
}
