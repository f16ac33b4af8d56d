/*
 * Sends pickup notices for item counts that were already accepted, split into stacks no larger
 * than the item's max stack size. Both public methods share send(), which ignores a null player, a
 * null or empty prototype and a count of zero or less.
 */
package de.ixvenia.dtccore.api;

import de.ixvenia.dtccore.groundpackage.PickupNotificationsBridge;

import java.util.function.IntConsumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Optional notice for an item insertion or acquisition that has already been accepted. Splits the notice into stacks
 * of the prototype's max stack size without mutating the prototype; failures are only logged.
 */
public final class ConfirmedItemReceipt {
    private static final Logger LOGGER = LoggerFactory.getLogger("DTC Core/ConfirmedItemReceipt");

    private ConfirmedItemReceipt() {}

    public static void confirmedInventoryInsert(ServerPlayer player, ItemStack prototype, int inserted) {
        send(player, prototype, inserted);
    }

    public static void confirmedPlayerAcquisition(ServerPlayer player, ItemStack prototype, int acquired) {
        send(player, prototype, acquired);
    }

    private static void send(ServerPlayer player, ItemStack prototype, int inserted) {
        // Each notice gets its own copyWithCount stack.
        if (player == null || prototype == null || prototype.isEmpty() || inserted <= 0) return;
        // RuntimeException and LinkageError are only logged, so a failed notice never reaches the
        // caller that already accepted the items.
        try {
            int maxStack = prototype.getMaxStackSize();
            if (maxStack <= 0) return;
            eachStack(inserted, maxStack,
                    count -> PickupNotificationsBridge.sendConfirmed(player, prototype.copyWithCount(count)));
        } catch (RuntimeException | LinkageError presentationFailure) {
            LOGGER.warn("Optional confirmed item notice failed", presentationFailure);
        }
    }

    /**
     * Example: inserted 130 with maxStack 64 sends 64, 64 and then 2. An inserted count of 0 sends
     * nothing, and a negative count or a non-positive max throws.
     */
    static void eachStack(int inserted, int maxStack, IntConsumer notice) {
        if (inserted < 0 || maxStack <= 0) throw new IllegalArgumentException("Invalid confirmed stack count");
        for (int remaining = inserted; remaining > 0;) { int part = Math.min(remaining, maxStack); notice.accept(part); remaining -= part; }
    }
}
