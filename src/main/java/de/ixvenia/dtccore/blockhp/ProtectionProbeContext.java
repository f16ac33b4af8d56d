/*
 * Tracks, per thread, the level, player, packed position and state of the protection probe now
 * running. call puts a frame in place for the action and then restores the outer frame, so nested
 * probes unwind in order. isActive and matches let code inside the action see whether it belongs
 * to that probe; matches compares level, player and state by identity.
 */
package de.ixvenia.dtccore.blockhp;

import java.util.Objects;
import java.util.function.Supplier;

/** Thread-local frame identifying the level, player, position and state of an active protection probe. */
final class ProtectionProbeContext<L, P, S> {
    private record Frame<L, P, S>(L level, P player, long position, S state) {}

    private final ThreadLocal<Frame<L, P, S>> current = new ThreadLocal<>();

    <T> T call(L level, P player, long position, S state, Supplier<T> action) {
        Objects.requireNonNull(level);
        Objects.requireNonNull(player);
        Objects.requireNonNull(state);
        Objects.requireNonNull(action);
        var previous = current.get();
        current.set(new Frame<>(level, player, position, state));
        try {
            return action.get();
        } finally {
            // Runs even when the action throws, so no frame outlives its call.
            if (previous == null) current.remove();
            else current.set(previous);
        }
    }

    boolean isActive() {
        return current.get() != null;
    }

    boolean matches(L level, P player, long position, S state) {
        var frame = current.get();
        return frame != null
                && frame.level == level
                && frame.player == player
                && frame.position == position
                && frame.state == state;
    }
}
