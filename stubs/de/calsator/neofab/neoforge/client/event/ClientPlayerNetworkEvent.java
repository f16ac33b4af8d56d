// Stand-in for the loader's ClientPlayerNetworkEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.client.event;

import net.neoforged.bus.api.Event;

/**
 * LoggingOut carries no player, game mode or connection here, unlike the loader's event.
 */
public abstract class ClientPlayerNetworkEvent extends Event {

    /** Posted when the client leaves a world or server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
