// Stand-in for the loader's ClientTickEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {

    /** Posted after each client tick. */
    public static class Post extends ClientTickEvent {
    }
}
