// Stand-in for the loader's ServerLifecycleHooks: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    // Set by the start while a server runs, null otherwise.
    private static MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /**
     * NeoForge has no public setter; it sets the server as it starts and clears it after it stops.
     */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
