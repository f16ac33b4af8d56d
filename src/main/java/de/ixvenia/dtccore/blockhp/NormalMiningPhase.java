/*
 * Keeps, for each thread, an identity map from player to an open phase frame holding the level,
 * the master value and a paid flag. enter opens a frame and returns a Scope that must be closed on
 * the same thread. markPaid sets the flag once, and matchesPaid reports whether the player's open
 * phase is paid and belongs to the same level object and master value. Closing removes the frame
 * and drops the thread's map once it is empty.
 */
package de.ixvenia.dtccore.blockhp;

import java.util.IdentityHashMap;
import java.util.Objects;

/**
 * Tracks one regular survival-mining progress phase per player and thread;
 * each phase can be marked as paid exactly once.
 */
final class NormalMiningPhase<L, P> {

    private static final class Frame<L> {
        final L level;
        final long master;
        boolean paid;

        Frame(L level, long master) {
            this.level = level;
            this.master = master;
        }
    }

    /**
     * The IdentityHashMap compares players by reference rather than equals. The map is created
     * lazily in enter and removed when its last frame closes.
     */
    private final ThreadLocal<IdentityHashMap<P, Frame<L>>> frames = new ThreadLocal<>();

    boolean isActive(P player) {
        IdentityHashMap<P, Frame<L>> active = frames.get();
        return active != null && active.containsKey(player);
    }

    /** Returns null when the player already has an active phase on this thread. */
    Scope enter(L level, P player, long master) {
        Objects.requireNonNull(level);
        Objects.requireNonNull(player);
        IdentityHashMap<P, Frame<L>> active = frames.get();
        if (active == null) {
            active = new IdentityHashMap<>();
            frames.set(active);
        }
        // A nested enter for the same player on this thread returns null and leaves the outer
        // frame untouched.
        if (active.containsKey(player)) {
            return null;
        }
        Frame<L> frame = new Frame<>(level, master);
        active.put(player, frame);
        return new Scope(player, frame);
    }

    boolean matchesPaid(L level, P player, long master) {
        IdentityHashMap<P, Frame<L>> active = frames.get();
        Frame<L> frame = active == null ? null : active.get(player);
        // The level is compared by reference and the master by value, so a paid frame only matches
        // the same level object.
        return frame != null && frame.paid && frame.level == level && frame.master == master;
    }

    final class Scope implements AutoCloseable {
        private final P player;
        private final Frame<L> frame;
        private final Thread thread = Thread.currentThread();
        private boolean closed;

        private Scope(P player, Frame<L> frame) {
            this.player = player;
            this.frame = frame;
        }

        void markPaid() {
            // Throws for a closed scope, a call from another thread, a frame replaced in the map,
            // or a frame already paid, so a second markPaid always throws.
            if (closed || thread != Thread.currentThread() || frames.get() == null
                    || frames.get().get(player) != frame || frame.paid) {
                throw new IllegalStateException("Not an unpaid current normal mining phase");
            }
            frame.paid = true;
        }

        @Override
        public void close() {
            if (thread != Thread.currentThread()) {
                throw new IllegalStateException("Wrong mining phase thread");
            }
            // Closing twice is a no-op, but only on the owning thread, because the thread check
            // runs first.
            if (closed) {
                return;
            }
            IdentityHashMap<P, Frame<L>> active = frames.get();
            if (active == null || active.get(player) != frame) {
                throw new IllegalStateException("Mining phase ownership changed");
            }
            active.remove(player);
            if (active.isEmpty()) {
                frames.remove();
            }
            closed = true;
        }
    }
}
