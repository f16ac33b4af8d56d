/*
 * Keeps at most one pickup adapter, bound once through register, and hands a ground stack's
 * remainder to it only after confirming, on the server thread, that the player and the item entity
 * are still live and still hold the same objects. If any check fails, or no adapter is bound, the
 * remainder is silently not forwarded.
 */
package de.ixvenia.dtccore.groundpackage;

import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Server-side delegation point for an optional package pickup adapter. */
public final class GroundPackagePickupExtension {
    /**
     * Volatile so insertRemainder can read it without the lock that register holds while writing
     * it.
     */
    private static volatile @Nullable Adapter adapter;

    private GroundPackagePickupExtension() {
    }

    /** One-time adapter registration. */
    public static synchronized void register(final Adapter value) {
        // The null check runs before the bound check, so a null value throws NullPointerException
        // even when no adapter is bound yet.
        final Adapter next = Objects.requireNonNull(value, "package pickup adapter");
        // A second registration throws and the first adapter stays bound.
        if (adapter != null) {
            throw new IllegalStateException("Package pickup adapter already bound");
        }
        adapter = next;
    }

    /** Hands the remainder to the registered adapter while player and ground stack are still valid. */
    static void insertRemainder(final ServerPlayer player, final ItemEntity entity,
            final ItemStack source) {
        // Read once into a local so the checks and the call use the same adapter.
        final Adapter current = adapter;
        if (current == null || source.isEmpty()) return;
        final ServerLevel level = player.level();
        final MinecraftServer server = level.getServer();
        // The player must be the exact instance the player list holds for that UUID, and the
        // entity must still hold this very stack object (identity, not equality); any failed check
        // returns without calling the adapter.
        if (!server.isSameThread() || player.isRemoved() || !player.isAlive()
                || player.isSpectator() || server.getPlayerList().getPlayer(player.getUUID()) != player
                || !entity.isAlive() || entity.level() != level || entity.getItem() != source
                || !PickupTransferContext.suppressesCreativeDiscard(player.getInventory(), source)) return;
        current.insertRemainder(player, entity, source);
    }

    @FunctionalInterface
    public interface Adapter {
        void insertRemainder(ServerPlayer player, ItemEntity entity, ItemStack source);
    }
}
