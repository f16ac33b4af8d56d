// Stand-in for the loader's PayloadRegistrar: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.network.registration;

import de.calsator.neofab.neoforge.network.handling.IPayloadHandler;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

// Registers payload types of one version with NetworkRegistry.
public class PayloadRegistrar {
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    // Server to client; the client side adds its handler through its own registration event.
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        NetworkRegistry.register(NetworkRegistry.Direction.TO_CLIENT, type, codec, null, version);
        return this;
    }

    // Client to server, handled on the server by handler.
    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {
        NetworkRegistry.register(NetworkRegistry.Direction.TO_SERVER, type, codec, handler, version);
        return this;
    }
}
