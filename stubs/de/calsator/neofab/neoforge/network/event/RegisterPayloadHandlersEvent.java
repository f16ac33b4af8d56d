// Stand-in for the loader's RegisterPayloadHandlersEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.network.event;

import de.calsator.neofab.fml.event.IModBusEvent;
import de.calsator.neofab.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.bus.api.Event;

// Posted on the mod bus by the start; payload types registered here go to NetworkRegistry.
public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    public RegisterPayloadHandlersEvent() {
    }

    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version);
    }
}
