/*
 * Quotes an equipment discount for a player from one registered Reader, or 0 basis points when
 * none is registered. read captures the player's level, connection and game tick into a basis
 * check, and the returned Quote's supplier reruns that basis around the reader's own check through
 * verify. A per-thread flag makes any nested read or verify during an active one return null or
 * false and poison the outer call. Runtime exceptions and linkage errors give null or false
 * instead of propagating.
 */
package de.ixvenia.dtccore.api;

import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** Consumer-neutral, owner verified conditional-discount contract. */
public final class EquipmentTradeApi {
    private static volatile Reader reader;
    /**
     * Holds the active call's invalid flag on this thread; null when no read or verify is running.
     */
    private static final ThreadLocal<boolean[]> READING = new ThreadLocal<>();

    private EquipmentTradeApi() {}

    public static synchronized void registerReader(Reader candidate) {
        Objects.requireNonNull(candidate, "reader");
        if (reader != null) {
            throw new IllegalStateException("Equipment trade reader already registered");
        }
        reader = candidate;
    }

    public static Quote read(ServerPlayer player) {
        // A nested read invalidates the outer one instead of answering.
        if (READING.get() != null) {
            // Flags the outer call so it also returns null after its reader returns.
            READING.get()[0] = true;
            return null;
        }
        boolean[] invalid = {false};
        READING.set(invalid);
        try {
            // Requires the server thread, the same player instance registered under its UUID,
            // alive, not removed, not spectating and still connected.
            if (!eligible(player)) return null;
            ServerLevel level = player.level();
            ServerGamePacketListenerImpl connection = player.connection;
            // The tick is captured so a quote stays valid only within the same game tick.
            long tick = level.getGameTime();
            Reader owner = reader;
            // With no reader the quote is 0 basis points and its own check always passes.
            Quote result = owner == null ? new Quote(0, () -> true) : owner.read(player);
            if (result == null || invalid[0]) return null;
            BooleanSupplier basis = () -> reader == owner
                && eligible(player)
                && player.level() == level
                && player.connection == connection
                && level.getGameTime() == tick;
            // Basis is checked before and after the provider check so any change the provider
            // causes is caught; invalid is read last to catch nested reads it triggered.
            if (!basis.getAsBoolean() || !result.current().getAsBoolean() || !basis.getAsBoolean() || invalid[0]) {
                return null;
            }
            // The returned supplier goes through verify so later checks get the same reentrancy
            // guard.
            return new Quote(result.basisPoints(), () -> verify(basis, result.current()));
        } catch (RuntimeException | LinkageError unavailable) {
            return null;
        } finally {
            // Removed in finally so an exception never leaves this thread marked as reading.
            READING.remove();
        }
    }

    static boolean verify(BooleanSupplier basis, BooleanSupplier provider) {
        if (READING.get() != null) {
            READING.get()[0] = true;
            return false;
        }
        boolean[] invalid = {false};
        READING.set(invalid);
        try {
            return basis.getAsBoolean()
                && !invalid[0]
                && provider.getAsBoolean()
                && basis.getAsBoolean()
                && !invalid[0];
        } catch (RuntimeException | LinkageError unavailable) {
            return false;
        } finally {
            READING.remove();
        }
    }

    private static boolean eligible(ServerPlayer player) {
        return player != null
            && player.level().getServer().isSameThread()
            && player.level().getServer().getPlayerList().getPlayer(player.getUUID()) == player
            && player.isAlive()
            && !player.isRemoved()
            && !player.isSpectator()
            && !player.hasDisconnected();
    }

    /** Discount in basis points; either 0 or 500 (5%). */
    public record Quote(int basisPoints, BooleanSupplier current) {
        public Quote {
            // Any other value throws; a reader that builds such a quote gets caught by read and
            // yields null.
            if (basisPoints != 0 && basisPoints != 500) {
                throw new IllegalArgumentException("equipment quote");
            }
            Objects.requireNonNull(current, "current");
        }
    }

    @FunctionalInterface
    public interface Reader { Quote read(ServerPlayer player); }
}
