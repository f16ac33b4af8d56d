/*
 * Lets one registered Reader raise the block-breaking factor for a player, tool and block state.
 * The factor is 1.0 plus the bonus, capped at 1 + MAX_BONUS, and 1.0 is returned whenever no bonus
 * can be applied.
 */
package de.ixvenia.dtccore.api;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockDamageBookApi {
    public static final double MAX_BONUS = 0.45D;

    private static volatile Reader reader;
    /**
     * Marks a call to the reader in progress on this thread, so a nested call to factor from
     * inside the reader returns 1.0 instead of recursing.
     */
    private static final ThreadLocal<Boolean> READING = new ThreadLocal<>();

    private BlockDamageBookApi() {
    }

    public static synchronized void registerReader(Reader candidate) {
        Objects.requireNonNull(candidate, "reader");
        if (reader != null) {
            throw new IllegalStateException("Block damage book reader already registered");
        }
        reader = candidate;
    }

    public static double factor(ServerPlayer player, ItemStack tool, BlockState state) {
        Reader owner = reader;
        // No reader, a null argument, or a nested call each give the neutral factor.
        if (owner == null || player == null || tool == null || state == null || READING.get() != null) {
            return 1.0D;
        }
        READING.set(Boolean.TRUE);
        try {
            double bonus = owner.bonus(player, tool, state);
            // Example: a bonus of 0.2 gives 1.2, a bonus of 0.6 is capped at 1.45, and NaN,
            // infinite, zero or negative bonuses give 1.0.
            return !Double.isFinite(bonus) || bonus <= 0.0D ? 1.0D : 1.0D + Math.min(MAX_BONUS, bonus);
        } catch (RuntimeException | LinkageError unavailable) {
            return 1.0D;
        } finally {
            READING.remove();
        }
    }

    @FunctionalInterface
    public interface Reader {
        double bonus(ServerPlayer player, ItemStack tool, BlockState state);
    }
}
