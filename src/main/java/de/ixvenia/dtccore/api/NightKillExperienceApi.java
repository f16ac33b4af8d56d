/*
 * Lets one registered reader supply a night-kill quote for a server player, and wraps that quote
 * so it can later check whether it still holds. read() captures the reader, level, connection and
 * game time, asks the reader, then re-checks that basis around the reader's own freshness check.
 * The returned quote repeats the check through verify(). Both entry points share a per-thread
 * marker, so a nested read or verify returns null or false and invalidates the outer call.
 */
package de.ixvenia.dtccore.api;

import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Optional stable binding for night-kill quote ownership.
 *
 * A returned quote stays current only while the reader, the player, its
 * connection and the game tick are unchanged. A read that reenters while
 * another read or verification is running marks the outer one invalid.
 */
public final class NightKillExperienceApi {
    private static volatile Reader reader;
    /**
     * Non-null while a read or verify runs on this thread. Any nested call sets slot 0.
     */
    private static final ThreadLocal<boolean[]> READING = new ThreadLocal<>();

    private NightKillExperienceApi() {
    }

    public static synchronized void registerReader(final Reader candidate) {
        Objects.requireNonNull(candidate, "reader");
        // Only one registration is ever accepted; the reader cannot be replaced.
        if (reader != null) {
            throw new IllegalStateException("Night kill reader already registered");
        }
        reader = candidate;
    }

    @FunctionalInterface
    public interface Reader {
        Quote read(ServerPlayer player);
    }

    public record Quote(int percent, BooleanSupplier current) {
        public Quote {
            if (percent != 0 && percent != 5) {
                throw new IllegalArgumentException("night kill quote");
            }
            Objects.requireNonNull(current, "current");
        }
    }

    public static Quote read(final ServerPlayer player) {
        // Returns before the try, so the nested call's finally cannot clear the outer call's
        // marker.
        if (READING.get() != null) {
            READING.get()[0] = true;
            return null;
        }
        final var invalid = new boolean[]{false};
        READING.set(invalid);
        try {
            if (!eligible(player)) return null;
            final ServerLevel level = player.level();
            final ServerGamePacketListenerImpl connection = player.connection;
            final var tick = level.getGameTime();
            final var owner = reader;
            // With no reader registered, the quote is 0 percent and always current.
            final var result = owner == null
                ? new Quote(0, () -> true)
                : owner.read(player);
            if (result == null || invalid[0]) return null;
            final BooleanSupplier basis = () -> reader == owner
                && eligible(player)
                && player.level() == level
                && player.connection == connection
                && level.getGameTime() == tick;
            // The basis is checked before and after the reader's supplier. A supplier that changes
            // the player, level or tick, or that reenters, voids the quote.
            if (!basis.getAsBoolean()
                || !result.current().getAsBoolean()
                || !basis.getAsBoolean()
                || invalid[0]) return null;
            return new Quote(
                result.percent(),
                () -> verify(basis, result.current())
            );
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        } finally {
            READING.remove();
        }
    }

    /**
     * Applies the same reentrancy guard as read(), so the wrapped supplier is never evaluated
     * nested. Any exception counts as stale.
     */
    static boolean verify(
        final BooleanSupplier basis,
        final BooleanSupplier provider
    ) {
        if (READING.get() != null) {
            READING.get()[0] = true;
            return false;
        }
        final var invalid = new boolean[]{false};
        READING.set(invalid);
        try {
            return basis.getAsBoolean()
                && !invalid[0]
                && provider.getAsBoolean()
                && basis.getAsBoolean()
                && !invalid[0];
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        } finally {
            READING.remove();
        }
    }

    private static boolean eligible(final ServerPlayer player) {
        // The call must be on the server thread, and the player list must map the UUID to this
        // very instance, so replaced player objects fail.
        return player != null
            && player.level().getServer().isSameThread()
            && player.level().getServer().getPlayerList()
                .getPlayer(player.getUUID()) == player
            && player.isAlive()
            && !player.isRemoved()
            && !player.isSpectator()
            && !player.hasDisconnected();
    }
}
