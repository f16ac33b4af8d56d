/*
 * Starts a light brawling swing on the server. start looks up or creates a per-player Owner
 * holding a cycle clock and derives a windup length from the weapon's melee reference and cadence
 * multiplier. It then re-checks the player and stack, and only then commits the clock and plays
 * the swing. An Owner snapshots the player's identity, and a stale one is replaced. Logout,
 * respawn, dimension change and server stop drop entries. The preparing and reentered flags make a
 * nested start during the checks abort the outer one instead of committing twice.
 */
package de.ixvenia.dtccore.server;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.ixvenia.dtccore.blockhp.MeleeReference;
import de.ixvenia.dtccore.blockhp.MeleeReferences;
import de.ixvenia.dtccore.combat.BrawlingLightCycleClock;
import de.ixvenia.dtccore.combat.MeleeCadenceService;
import de.ixvenia.dtccore.item.TieredBrawlingItem;
import de.ixvenia.dtccore.registry.ModItems;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

public final class BrawlingLightWindupService {
    /**
     * Entries are created and replaced only from start, which registered limits to the server
     * thread.
     */
    private static final Map<ServerPlayer, Owner> OWNERS = new ConcurrentHashMap<>();

    private BrawlingLightWindupService() {
    }

    public static void register() {
        Bruecke.addListener(NeoForge.EVENT_BUS, BrawlingLightWindupService::onLogout, PlayerEvent.PlayerLoggedOutEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, BrawlingLightWindupService::onRespawn, PlayerEvent.PlayerRespawnEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, BrawlingLightWindupService::onDimension, PlayerEvent.PlayerChangedDimensionEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, BrawlingLightWindupService::onServerStopped, ServerStoppedEvent.class);
    }

    /**
     * Every failed check returns silently with no swing; clockKey is handed unchanged to the
     * clock's mayStart and start.
     */
    public static void start(ServerPlayer player, InteractionHand hand, int clockKey) {
        if (!registered(player) || !controlled(player)) {
            return;
        }

        Owner owner = owner(player);
        // A nested call made while preparing only raises the flag. The outer call then sees
        // reentered and stops before touching the clock.
        if (owner.preparing) {
            owner.reentered = true;
            return;
        }

        int serverTicks = owner.server.getTickCount();
        // This cheap clock check comes before the reference and cadence lookups.
        if (!owner.clock.mayStart(clockKey, serverTicks)) {
            return;
        }

        owner.preparing = true;
        owner.reentered = false;
        try {
            ItemStack observedStack = player.getMainHandItem();
            if (!ownWeapon(observedStack) || hand != visualHand(player)) {
                return;
            }
            int observedSlot = player.getInventory().getSelectedSlot();
            // The copy lets the later check detect in-place changes to the same stack object.
            ItemStack observedCopy = observedStack.copy();

            MeleeReference reference = MeleeReferences.forStack(observedStack).orElse(null);
            if (reference == null) {
                return;
            }
            double multiplier = MeleeCadenceService.multiplier(observedStack, player);
            // A NaN, infinite, or out-of-range multiplier (below 1.0 or above 1.25) aborts.
            if (!Double.isFinite(multiplier) || multiplier < 1.0 || multiplier > 1.25) {
                return;
            }
            // 1200 is ticks per minute at 20 ticks per second. At 60 attacks per minute and
            // multiplier 1.0 this gives 20 ticks. At 120 and 1.25 it gives 8, which is raised to
            // the floor of 10.
            int ticks = Math.max(10,
                (int) Math.ceil(1200.0 / (reference.attacksPerMinute() * multiplier)));

            // Re-check everything right before the clock is mutated; the state
            // may have changed since the checks above.
            boolean current = player.getInventory().getSelectedSlot() == observedSlot
                && player.getMainHandItem() == observedStack
                && ItemStack.matches(observedCopy, observedStack)
                && hand == visualHand(player);
            // The Owner must also still be the mapped one and still current, so an entry replaced
            // or removed during the checks aborts.
            if (!current || owner.reentered || OWNERS.get(player) != owner
                || !controlled(player) || !registered(player) || !owner.current(player)) {
                return;
            }
            if (!owner.clock.start(clockKey, ticks, owner.server.getTickCount())) {
                return;
            }

            // Cleared before the swing, so a start triggered from inside the swing is handled as a
            // fresh call rather than a reentry. The finally block clears it on every other exit.
            owner.preparing = false;
            player.swing(hand, player.getItemInHand(hand).getAttackAnimation(), false);
        } finally {
            owner.preparing = false;
        }
    }

    /**
     * Exact-class match rejects ServerPlayer subclasses. The player list must map this UUID back
     * to this very object, with a live connection bound to it.
     */
    private static boolean registered(ServerPlayer player) {
        if (player == null || player.getClass() != ServerPlayer.class) {
            return false;
        }
        MinecraftServer server = player.level().getServer();
        return server != null
            && server.isSameThread()
            && !player.isRemoved()
            && !player.hasDisconnected()
            && player.connection != null
            && player.connection.player == player
            && server.getPlayerList().getPlayer(player.getUUID()) == player;
    }

    private static boolean controlled(ServerPlayer player) {
        return player.isAlive()
            && !player.isSpectator()
            && !player.isUsingItem();
    }

    private static boolean ownWeapon(ItemStack stack) {
        return stack.is(ModItems.HAND_WRAPS.get())
            || stack.is(ModItems.IRON_KNUCKLES.get())
            || stack.is(ModItems.NETHERITE_KNUCKLES.get());
    }

    /**
     * A player whose main arm is not left, with an empty or brawling offhand, maps to OFF_HAND.
     * Everyone else maps to MAIN_HAND, and start proceeds only if the caller's hand matches.
     */
    private static InteractionHand visualHand(ServerPlayer player) {
        ItemStack offhand = player.getOffhandItem();
        return player.getMainArm() != HumanoidArm.LEFT
            && (offhand.isEmpty() || offhand.getItem() instanceof TieredBrawlingItem)
            ? InteractionHand.OFF_HAND
            : InteractionHand.MAIN_HAND;
    }

    /**
     * A missing or stale entry is replaced, which also starts a fresh clock.
     */
    private static Owner owner(ServerPlayer player) {
        Owner owner = OWNERS.get(player);
        if (owner == null || !owner.current(player)) {
            owner = new Owner(player);
            OWNERS.put(player, owner);
        }
        return owner;
    }

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        OWNERS.entrySet().removeIf(entry -> entry.getValue().player == event.getEntity());
    }

    private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Respawn yields a new player object, so entries are matched by UUID and server rather
            // than by identity.
            OWNERS.entrySet().removeIf(entry -> entry.getValue().uuid.equals(player.getUUID())
                && entry.getValue().server == player.level().getServer());
        }
    }

    private static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        OWNERS.entrySet().removeIf(entry -> entry.getValue().player == event.getEntity());
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        OWNERS.entrySet().removeIf(entry -> entry.getValue().server == event.getServer());
    }

    private static final class Owner {
        private final ServerPlayer player;
        private final UUID uuid;
        private final ServerLevel level;
        private final MinecraftServer server;
        private final Object connection;
        private final BrawlingLightCycleClock clock = new BrawlingLightCycleClock();
        private boolean preparing;
        private boolean reentered;

        private Owner(ServerPlayer player) {
            this.player = player;
            this.uuid = player.getUUID();
            this.level = player.level();
            this.server = level.getServer();
            this.connection = player.connection;
        }

        /**
         * The argument is compared by identity. The remaining checks compare the stored player's
         * current state with the snapshot.
         */
        private boolean current(ServerPlayer player) {
            return player == this.player
                && uuid.equals(this.player.getUUID())
                && this.player.level() == level
                && level.getServer() == server
                && this.player.connection == connection;
        }
    }
}
