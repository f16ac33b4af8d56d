// Stand-in for the loader's ServerStoppingEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

// Posted when the server begins to stop, before its levels are saved.
public class ServerStoppingEvent extends Event {
    private final MinecraftServer server;

    public ServerStoppingEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
