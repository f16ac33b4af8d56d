/*
 * Lets one registered Reader scale block damage for a held tool. It returns a neutral 1.0 when no
 * reader is registered, an argument is null, the call is nested, the reader throws, or the result
 * is not a finite non-negative number; valid results are capped at 1.0 plus MAX_BONUS.
 */
package de.ixvenia.dtccore.api;

import de.ixvenia.dtccore.blockhp.BlockMaterial;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** Bounded, reentrancy-guarded read of a held tool's block damage factor. */
public final class HeldToolBlockDamageApi {
    /**
     * Bonus above the neutral factor; a reader returning 4.0 is clamped to 2.5.
     */
    public static final double MAX_BONUS = 1.5;
    private static volatile Reader reader;
    private static final ThreadLocal<Boolean> READING = new ThreadLocal<>();

    @FunctionalInterface
    public interface Reader {
        double factor(ServerPlayer player,
                      ItemStack tool,
                      BlockState state,
                      BlockMaterial material);
    }

    private HeldToolBlockDamageApi() {
    }

    public static synchronized void registerReader(Reader candidate) {
        Objects.requireNonNull(candidate, "reader");
        if (reader != null) {
            throw new IllegalStateException("Held tool block damage reader already registered");
        }
        reader = candidate;
    }

    public static double factor(ServerPlayer player,
                                ItemStack tool,
                                BlockState state,
                                BlockMaterial material) {
        Reader owner = reader;
        // A set READING flag means the reader itself called factor on this thread, so the inner
        // call gets 1.0 instead of recursing.
        if (owner == null || player == null || tool == null || state == null || material == null || READING.get() != null) {
            return 1.0;
        }
        READING.set(Boolean.TRUE);
        try {
            double factor = owner.factor(player, tool, state, material);
            if (!Double.isFinite(factor) || factor < 0.0) {
                return 1.0;
            }
            // There is no lower clamp: 0.0 passes, so a reader can cancel damage, and 0.5 is
            // returned unchanged.
            return Math.min(1.0 + MAX_BONUS, factor);
        } catch (RuntimeException | LinkageError unavailable) {
            return 1.0;
        } finally {
            READING.remove();
        }
    }
}
