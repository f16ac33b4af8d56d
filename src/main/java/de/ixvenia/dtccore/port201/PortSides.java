package de.ixvenia.dtccore.port201;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Side / server access helpers. {@link #registryAccess()} returns the server's dynamic registries when a
 * server is running, otherwise the client's.
 */
public final class PortSides {
    private PortSides() {
    }

    /** True when this code runs on the client side of the loader. */
    public static boolean isClientDist() {
        return FMLEnvironment.dist == Dist.CLIENT;
    }

    /**
     * The dynamic registries of the active game: the running server if present, otherwise the client
     * connection's. Returns {@code null} when neither is available.
     */
    public static RegistryAccess registryAccess() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // A running integrated server counts here, so in single player the server's registries win
        // over the client connection's.
        if (server != null) {
            return server.m_206579_();
        }
        // The dist guard keeps PortClientAccess from ever being reached on a dedicated server.
        if (isClientDist()) {
            return PortClientAccess.registryAccess();
        }
        // A dedicated server with no running server, such as before start or after stop, lands
        // here.
        return null;
    }

    /** The local client player, or {@code null} on a dedicated server. */
    public static Player clientPlayer() {
        return isClientDist() ? PortClientAccess.player() : null;
    }
}
