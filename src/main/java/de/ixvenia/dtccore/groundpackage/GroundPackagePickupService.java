/*
 * Serves one request to take a targeted ground item entity. Requests are gated to one attempt per
 * player per server tick, and eligibility is checked before and again after the pre-pickup event.
 * The stack is then moved with PickupTransferContext, followed by the post event, take, stat and
 * pickup callbacks. The unabsorbed remainder is written back, and a confirmation carrying the
 * inserted count is sent.
 */
package de.ixvenia.dtccore.groundpackage;

import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.neoforge.event.EventHooks;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

/** Explicit reusable boundary for taking a bounded prefix from a reachable ground package. */
public final class GroundPackagePickupService {
    /**
     * Shared static gate; it is only touched after the server-thread check in tryPickup.
     */
    private static final RequestGate REQUESTS = new RequestGate();

    private GroundPackagePickupService() {
    }

    /**
     * Takes at most one vanilla pickup prefix and returns the exact count absorbed from the ground source.
     */
    public static int tryPickup(final ServerPlayer player, final int entityId, final UUID entityUuid) {
        if (player == null || entityUuid == null || entityId < 0) return 0;
        final MinecraftServer server = player.level().getServer();
        // The thread check comes first so the gate is never entered off the server thread.
        // Example: a second request from the same player in the same tick returns 0, while another
        // player in that tick still gets through.
        if (!server.isSameThread() || !REQUESTS.enter(server, player.getUUID(), server.getTickCount())) return 0;
        try {
            // Lookup is by numeric id; eligible then also compares the UUID, so a different entity
            // that now has the same id is rejected.
            if (!(player.level().getEntity(entityId) instanceof ItemEntity entity)
                    || !eligible(player, entity, entityId, entityUuid)) return 0;

            final ItemStack source = entity.getItem();
            final TriState pre = EventHooks.fireItemPickupPre(entity, player).canPickup();
            // Pre-event handlers may change the entity or swap its stack, so the stack identity
            // and full eligibility are checked again.
            if (Bruecke2.triFalse(pre) || entity.getItem() != source
                    || !eligible(player, entity, entityId, entityUuid)) return 0;

            // Copies taken before the transfer, so the post event and the stat see the
            // pre-transfer item, and receipt supplies the confirmation item.
            final ItemStack original = source.copy();
            final ItemStack receipt = original.copy();
            int inserted = 0;
            try {
                inserted = PickupTransferContext.transferGroundPackage(player, entity, source);
                // Returning here still runs the finally block, which writes the untouched source
                // back as a copy.
                if (inserted == 0) return 0;
                EventHooks.fireItemPickupPost(entity, player, original);
                // If this throws, the finally block skips the write-back because the entity no
                // longer holds source, and the exception propagates after REQUESTS.leave.
                if (entity.getItem() != source) {
                    throw new IllegalStateException("Pickup Post replaced the source stack");
                }
                player.take(entity, inserted);
                final boolean complete = source.isEmpty();
                // A fully taken package is removed before the pickup callbacks run.
                if (complete) entity.discard();
                // The stat is raised by the inserted count, not by the original stack size.
                player.awardStat(Stats.ITEM_PICKED_UP.get(original.getItem()), inserted);
                if (complete) {
                    notifyCompletedPickup(player, entity, original, inserted);
                } else {
                    player.onItemPickup(entity);
                }
            } finally {
                // Write back the exact unabsorbed remainder, or discard an emptied source.
                if (entity.isAlive() && entity.getItem() == source) {
                    // Runs only while the entity is alive and still holds source: an emptied
                    // source discards the entity, otherwise a fresh copy of the remainder replaces
                    // the stack object.
                    if (source.isEmpty()) entity.discard();
                    else entity.setItem(source.copy());
                }
            }
            // Example: 64 on the ground and 20 inserted gives a confirmation of 20 of the same
            // item.
            PickupNotificationsBridge.sendConfirmed(player, receipt.copyWithCount(inserted));
            return inserted;
        } finally {
            REQUESTS.leave();
        }
    }

    /**
     * Rejects dead or spectating players, dead or empty entities, a different level, or an id or
     * UUID mismatch.
     */
    private static boolean eligible(final ServerPlayer player, final ItemEntity entity, final int entityId,
            final UUID entityUuid) {
        if (!player.isAlive() || player.isSpectator() || !entity.isAlive()
                || entity.level() != player.level() || entity.getId() != entityId
                || !entity.getUUID().equals(entityUuid) || entity.getItem().isEmpty()) {
            return false;
        }
        // Entities without the PickupDelayAccess accessor are never eligible.
        if (!(entity instanceof PickupDelayAccess timing)
                || !ownerAndDelay(player.getUUID(), Bruecke2.itemTarget(entity), timing.dtcCore$pickupDelay())) {
            return false;
        }
        // Identity comparison: the requested entity must also be the one the player is currently
        // aiming at.
        return GroundPackageTargeting.find(player).orElse(null) == entity;
    }

    static boolean ownerAndDelay(final UUID player, final UUID itemTarget, final int pickupDelay) {
        // Example: delay 0 and no target gives true, delay 0 and another player's UUID gives
        // false, and delay 5 gives false for anyone.
        return pickupDelay == 0 && (itemTarget == null || itemTarget.equals(player));
    }

    private static void notifyCompletedPickup(final ServerPlayer player, final ItemEntity entity,
            final ItemStack original, final int inserted) {
        // The entity must already have been discarded in tryPickup before this runs.
        if (!entity.isRemoved()) {
            throw new IllegalStateException("Completed package must be removed");
        }
        // For the callback only, the entity temporarily shows a stack of the picked-up count; the
        // finally block always empties and discards it again.
        entity.setItem(original.copyWithCount(inserted));
        try {
            player.onItemPickup(entity);
        } finally {
            entity.setItem(ItemStack.EMPTY);
            entity.discard();
        }
    }

    /** Accessor for the item entity's pickup delay. */
    public interface PickupDelayAccess {
        int dtcCore$pickupDelay();
    }

    /**
     * Records which players already attempted a pickup in the current (server, tick) pair, and
     * blocks nested entry while a pickup runs.
     */
    static final class RequestGate {
        private final Set<UUID> attempted = new HashSet<>();
        private WeakReference<Object> server = new WeakReference<>(null);
        private long tick;
        private boolean active;

        boolean enter(final Object requestedServer, final UUID player, final long requestedTick) {
            // A nested call while active is refused without recording the player.
            if (active) return false;
            // The server is held weakly; a new server or tick clears the set. Example: at tick 100
            // player A enters once and is refused after that, and at tick 101 the set starts
            // empty.
            if (server.get() != requestedServer || tick != requestedTick) {
                attempted.clear();
                server = new WeakReference<>(requestedServer);
                tick = requestedTick;
            }
            if (!attempted.add(player)) return false;
            active = true;
            return true;
        }

        /**
         * The player stays in the set, so the attempt counts for the rest of the tick.
         */
        void leave() {
            active = false;
        }
    }
}
