// Stand-in for the loader's NetworkRegistry: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.network.registration;

import de.calsator.neofab.neoforge.network.handling.IPayloadContext;
import de.calsator.neofab.neoforge.network.handling.IPayloadHandler;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

// The payload types registered through RegisterPayloadHandlersEvent, per direction, with their
// codecs and handlers. Sending runs a payload through its codec (a real byte buffer) before the
// receiving side's handler sees it.
public class NetworkRegistry {
    public enum Direction {
        TO_CLIENT,
        TO_SERVER
    }

    /**
     * The version is kept but never compared in this stub, while NeoForge checks it between client
     * and server during negotiation.
     */
    private record Channel<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler,
            String version) {
    }

    private static final Map<Direction, Map<Identifier, Channel<?>>> CHANNELS = Map.of(
            Direction.TO_CLIENT, new HashMap<>(),
            Direction.TO_SERVER, new HashMap<>());
    // Client-side handlers of server-to-client payloads, registered by the client's own event.
    private static final Map<Identifier, IPayloadHandler<?>> CLIENT_HANDLERS = new HashMap<>();

    // True when the payload id was registered for server-to-client sending; a null connection
    // (no player connected) has no channel.
    public static boolean hasChannel(ServerGamePacketListenerImpl listener, Identifier payloadId) {
        // Only the registration is checked here, while NeoForge asks whether that connection
        // negotiated the channel.
        return listener != null && CHANNELS.get(Direction.TO_CLIENT).containsKey(payloadId);
    }

    static <T extends CustomPacketPayload> void register(Direction direction, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version) {
        Channel<?> old = CHANNELS.get(direction).putIfAbsent(type.id(), new Channel<>(type, codec, handler, version));
        if (old != null) {
            throw new IllegalStateException("Payload " + type.id() + " registered twice");
        }
    }

    public static <T extends CustomPacketPayload> void registerClientHandler(
            CustomPacketPayload.Type<T> type, IPayloadHandler<T> handler) {
        CLIENT_HANDLERS.put(type.id(), handler);
    }

    // Encodes the payload with the codec registered for the direction into a byte buffer and
    // decodes a new payload from it; unregistered payloads cannot be sent.
    public static CustomPacketPayload transmit(Direction direction, CustomPacketPayload payload, RegistryAccess registries) {
        Channel<?> channel = CHANNELS.get(direction).get(payload.type().id());
        if (channel == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered for " + direction);
        }
        return roundTrip(channel, payload, registries);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T roundTrip(Channel<T> channel, CustomPacketPayload payload,
            RegistryAccess registries) {
        ByteBuf bytes = Unpooled.buffer();
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(bytes, registries);
        try {
            channel.codec().encode(buffer, (T) payload);
            T copy = channel.codec().decode(buffer);
            if (bytes.readableBytes() != 0) {
                throw new IllegalStateException("Payload " + channel.type().id() + " left "
                        + bytes.readableBytes() + " bytes unread");
            }
            return copy;
        } finally {
            bytes.release();
        }
    }

    // Runs the server's handler for a payload a client sent; the context's player is the sender.
    public static boolean handleOnServer(Player sender, CustomPacketPayload payload) {
        Channel<?> channel = CHANNELS.get(Direction.TO_SERVER).get(payload.type().id());
        return channel != null && handle(channel.handler(), payload, sender);
    }

    // Runs the client's handler for a payload the server sent; false when the client has none.
    public static boolean handleOnClient(Player clientPlayer, CustomPacketPayload payload) {
        return handle(CLIENT_HANDLERS.get(payload.type().id()), payload, clientPlayer);
    }

    @SuppressWarnings("unchecked")
    private static <T> boolean handle(IPayloadHandler<T> handler,
            CustomPacketPayload payload, Player player) {
        if (handler == null) {
            return false;
        }
        handler.handle((T) payload, IPayloadContext.of(player));
        return true;
    }
}
