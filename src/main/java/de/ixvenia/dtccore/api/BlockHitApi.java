package de.ixvenia.dtccore.api;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Block-hit interception point. Listeners run in registration order; the first
 * that reports the hit as consumed stops the dispatch.
 */
public final class BlockHitApi {
    public static final int VERSION = 1;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Copy-on-write, so dispatch can iterate while listeners register or unregister on another
     * thread.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    private static boolean warned;

    private BlockHitApi() {
    }

    public static void register(Listener listener) {
        // Null and already-registered listeners are ignored, so each listener runs at most once
        // per dispatch.
        if (listener != null && !LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    public static void unregister(Listener listener) {
        LISTENERS.remove(listener);
    }

    /** True if any listener is registered. */
    public static boolean hasListeners() {
        return !LISTENERS.isEmpty();
    }

    /**
     * Fires a block-hit event at every listener in order. The first listener that
     * reports {@code consumed} returns true immediately.
     *
     * @param source the hitting entity, nullable
     * @return true if a listener consumed the hit
     */
    public static boolean dispatch(ServerLevel level, BlockPos pos, BlockState state,
                                    BlockHpApi.DamageKind kind, @Nullable ServerPlayer attacker,
                                    @Nullable Entity source) {
        if (LISTENERS.isEmpty()) {
            return false;
        }
        // A listener that throws is skipped and dispatch moves on to the next one. Only a true
        // return stops the loop.
        for (Listener listener : LISTENERS) {
            try {
                if (listener.onHit(level, pos, state, kind, attacker, source)) {
                    return true;
                }
            } catch (RuntimeException | LinkageError e) {
                // A faulty listener must never break the caller.
                if (!warned) {
                    // A single flag shared by all listeners: after the first failure from any
                    // listener, later failures are silent.
                    warned = true;
                    LOGGER.warn("Block 7 Core: a block hit listener failed; further failures are not logged", e);
                }
            }
        }
        return false;
    }

    @FunctionalInterface
    public interface Listener {
        /**
         * Called when a block is hit.
         *
         * @return true if the hit was handled and consumed (stop dispatching).
         */
        boolean onHit(ServerLevel level, BlockPos pos, BlockState state,
                       BlockHpApi.DamageKind kind, @Nullable ServerPlayer attacker,
                       @Nullable Entity source);
    }
}
