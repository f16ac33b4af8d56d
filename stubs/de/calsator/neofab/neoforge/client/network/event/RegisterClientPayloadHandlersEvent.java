// Stand-in for the loader's RegisterClientPayloadHandlersEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.client.network.event;

import de.calsator.neofab.fml.event.IModBusEvent;
import de.calsator.neofab.neoforge.network.handling.IPayloadHandler;
import de.calsator.neofab.neoforge.network.registration.NetworkRegistry;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.Event;

/** Registers the client's handlers for payloads the server sends. */
public class RegisterClientPayloadHandlersEvent extends Event implements IModBusEvent {

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, IPayloadHandler<T> handler) {
        NetworkRegistry.registerClientHandler(type, handler);
    }
}
