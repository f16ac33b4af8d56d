// Stand-in for the game's PacketUtils: plain, only what b7_core's mixin targets name.
package net.minecraft.network.protocol;

/** The stand-in handles every packet on the server thread, so there is nothing to reschedule. */
public final class PacketUtils {
    private PacketUtils() {
    }

    /**
     * Does nothing; the game reschedules an off-thread packet onto the server thread and aborts
     * the current handling by throwing.
     */
    public static void ensureRunningOnSameThread(Object packet, Object listener, Object level) {
    }
}
