/*
 * Runs the hazard loop on the server. On every 20th server tick it finds each eligible player's
 * zone and confirms it through per-player hysteresis. It then asks HazardStepEngine for the new
 * timers, writes changed state to the player's attachment, applies any damage due, and sends a
 * DangerStatePayload when the client's view needs updating. Per-player RuntimeState lives in
 * RUNTIME keyed by UUID: it is created lazily, replaced on a dimension change, removed on logout
 * and cleared on server stop. Shelter results are cached in ShelterDetector, which block edits and
 * player lifecycle events invalidate.
 */
package de.ixvenia.dtccore.survival.hazard;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.level.BlockEvent;
import de.calsator.neofab.neoforge.event.level.block.BreakBlockEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppingEvent;
import de.calsator.neofab.neoforge.event.tick.ServerTickEvent;
import de.calsator.neofab.neoforge.network.PacketDistributor;
import de.calsator.neofab.neoforge.network.registration.NetworkRegistry;
import de.ixvenia.dtccore.api.DangerZone;
import de.ixvenia.dtccore.api.DangerZoneApi;
import de.ixvenia.dtccore.api.ProtectionType;
import de.ixvenia.dtccore.network.DangerStatePayload;
import de.ixvenia.dtccore.registry.ModAttachments;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

public final class HazardService {
    /**
     * Each check is one engine step, so the rule rates apply per check, that is per second. With a
     * drain of 20, a full 3600 timer empties after 180 outdoor checks.
     */
    private static final int CHECK_INTERVAL_TICKS = 20;

    /**
     * Entries are created on the first check or sync for a player and removed on logout.
     */
    private static final Map<UUID, RuntimeState> RUNTIME = new HashMap<>();

    private HazardService() {
    }

    /**
     * The handlers below are private, so none of them runs unless this method adds it to the event
     * bus.
     */
    public static void register() {
        Bruecke.addListener(NeoForge.EVENT_BUS, HazardService::onServerTick,
                ServerTickEvent.Post.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, HazardService::onLogin,
                PlayerEvent.PlayerLoggedInEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, HazardService::onRespawn,
                PlayerEvent.PlayerRespawnEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, HazardService::onChangedDimension,
                PlayerEvent.PlayerChangedDimensionEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, HazardService::onLogout,
                PlayerEvent.PlayerLoggedOutEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, HazardService::onBlockBreak,
                BreakBlockEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, HazardService::onBlockPlaced,
                BlockEvent.EntityPlaceEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, HazardService::onServerStopping,
                ServerStoppingEvent.class);
    }

    /**
     * Sends the stored state at once, bypassing the change and interval tests and leaving every
     * timer unchanged.
     */
    public static void syncNow(ServerPlayer player) {
        RuntimeState runtime = RUNTIME.computeIfAbsent(player.getUUID(), ignored -> new RuntimeState());
        sendCurrent(player, player.level().getServer().getTickCount(), DangerRules.current(), runtime);
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        long tick = server.getTickCount();
        // Only ticks that are multiples of 20 go on. For example tick 40 proceeds and tick 41
        // returns.
        if (Math.floorMod(tick, CHECK_INTERVAL_TICKS) != 0) {
            return;
        }
        // Read once, so every player in this pass uses the same rules even if a reload publishes
        // new ones midway.
        DangerRules.Definition rules = DangerRules.current();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Skipped players get no drain, no recovery and no sync while they stay dead,
            // spectating or in creative.
            if (!player.isAlive() || player.isSpectator() || player.isCreative()) {
                continue;
            }
            RuntimeState runtime = RUNTIME.computeIfAbsent(
                    player.getUUID(), ignored -> new RuntimeState());
            process(player, tick, rules, runtime);
        }
    }

    /**
     * Test-visible entry point to the same step used by the periodic tick;
     * it needs no ServerLevel instance.
     */
    static HazardStepEngine.StepResult processForTest(
            DangerPlayerData data,
            DangerZone zone,
            boolean sheltered,
            long gameTime,
            DangerRules.Definition rules
    ) {
        return HazardStepEngine.step(data, zone, sheltered, gameTime, rules);
    }

    private static void process(
            ServerPlayer player,
            long tick,
            DangerRules.Definition rules,
            RuntimeState runtime
    ) {
        ServerLevel level = player.level();
        DangerZone observed = DangerZoneApi.zoneAt(level, player.getBlockX(), player.getBlockZ());
        // Timers and damage follow the zone the hysteresis returns, not the raw observation, using
        // the confirmation count from the rules.
        DangerZone active = runtime.hysteresis.confirm(observed, rules.zoneConfirmations());
        DangerPlayerData before = Bruecke2.anhang_getData(player, ModAttachments.DANGER_STATE);

        ProtectionType required = active.requiredProtection();
        // ShelterDetector is consulted only when the active zone requires a protection the player
        // lacks; in every other case sheltered is false.
        boolean sheltered = required != null
                && !before.hasProtection(required)
                && ShelterDetector.isSheltered(player, rules.shelterCacheTicks());

        HazardStepEngine.StepResult result = HazardStepEngine.step(
                before, active, sheltered, tick, rules);

        // Records compare by value, so the attachment is written only when the mask or a timer
        // actually changed.
        if (!result.data().equals(before)) {
            Bruecke2.anhang_setData(player, ModAttachments.DANGER_STATE, result.data());
        }
        if (result.damage()) {
            applyDamage(player, level, result.activeZone(), rules);
        }
        syncIfNeeded(player, tick, rules, runtime, result);
    }

    private static void applyDamage(
            ServerPlayer player,
            ServerLevel level,
            DangerZone zone,
            DangerRules.Definition rules
    ) {
        // getOrThrow throws if the loaded data has no entry for the zone's damage type.
        Holder<DamageType> type = level.registryAccess()
                .lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(HazardDamageTypes.forZone(zone));
        player.hurtServer(level, new DamageSource(type), rules.damageHealthPoints());
    }

    /**
     * Sends when a sync is forced, when a displayed field changed, or when correctionSyncTicks
     * have passed since the last real send. A falling timer alone counts as a change only when it
     * crosses the low warning. With a warning of 600, a drop from 620 to 600 crosses it, while 600
     * to 580 does not.
     */
    private static void syncIfNeeded(
            ServerPlayer player,
            long tick,
            DangerRules.Definition rules,
            RuntimeState runtime,
            HazardStepEngine.StepResult result
    ) {
        // Safe zones always report a full timer.
        int remaining = result.activeZone().hazardous()
                ? result.data().remaining(result.activeZone())
                : rules.maximumTimerTicks();

        SyncFingerprint next = new SyncFingerprint(
                result.data().protectionMask(),
                result.activeZone(),
                remaining,
                result.displayRatePerSecond(),
                result.sheltered()
        );

        boolean structuralChange = runtime.lastSent == null
                || runtime.lastSent.protectionMask() != next.protectionMask()
                || runtime.lastSent.activeZone() != next.activeZone()
                || runtime.lastSent.rate() != next.rate()
                || runtime.lastSent.sheltered() != next.sheltered()
                || crossedLowWarning(runtime.lastSent.remaining(), remaining,
                rules.lowWarningTicks());

        if (!runtime.forceSync
                && !structuralChange
                && tick - runtime.lastSyncTick < rules.correctionSyncTicks()) {
            return;
        }

        boolean sent = sendPayload(player, new DangerStatePayload(
                next.protectionMask(),
                next.activeZone(),
                next.remaining(),
                rules.maximumTimerTicks(),
                next.rate(),
                next.sheltered(),
                rules.lowWarningTicks()));

        // lastSyncTick advances only after a real send. If sending fails, the interval test stays
        // open and the next check tries again.
        runtime.lastSent = next;
        if (sent) {
            runtime.lastSyncTick = tick;
        }
        runtime.forceSync = false;
    }

    /**
     * Rebuilds the client view from stored data without stepping the timers. It uses the
     * hysteresis's stable zone and the same rate formula as HazardStepEngine. Shelter is not
     * re-evaluated here, so it reuses the last sent flag, and only when that flag was sent for the
     * same zone.
     */
    private static void sendCurrent(
            ServerPlayer player,
            long tick,
            DangerRules.Definition rules,
            RuntimeState runtime
    ) {
        DangerPlayerData data = Bruecke2.anhang_getData(player, ModAttachments.DANGER_STATE);
        DangerZone active = runtime.hysteresis.stable();
        ProtectionType required = active.requiredProtection();
        boolean protectedFromActive = required != null && data.hasProtection(required);
        boolean sheltered = runtime.lastSent != null
                && runtime.lastSent.activeZone() == active
                && runtime.lastSent.sheltered();
        int rate = required == null || protectedFromActive
                ? 0
                : sheltered ? rules.recoveryTicks() : -rules.outdoorDrainTicks();
        int remaining = active.hazardous()
                ? data.remaining(active)
                : rules.maximumTimerTicks();
        SyncFingerprint fingerprint = new SyncFingerprint(
                data.protectionMask(), active, remaining, rate, sheltered);
        boolean sent = sendPayload(player, new DangerStatePayload(
                fingerprint.protectionMask(),
                fingerprint.activeZone(),
                fingerprint.remaining(),
                rules.maximumTimerTicks(),
                fingerprint.rate(),
                fingerprint.sheltered(),
                rules.lowWarningTicks()));

        runtime.lastSent = fingerprint;
        if (sent) {
            runtime.lastSyncTick = tick;
        }
        runtime.forceSync = false;
    }

    /**
     * Returns false when the player has no connection or the connection lacks the payload's
     * channel, and nothing is sent.
     */
    private static boolean sendPayload(ServerPlayer player, DangerStatePayload payload) {
        if (player.connection == null
                || !NetworkRegistry.hasChannel(player.connection, DangerStatePayload.TYPE.id())) {
            return false;
        }
        PacketDistributor.sendToPlayer(player, payload);
        return true;
    }

    /**
     * True when the timer drops onto or below the threshold, or reaches zero. With a threshold of
     * 600: 610 to 590 is true, 590 to 570 is false and 20 to 0 is true.
     */
    private static boolean crossedLowWarning(int before, int after, int threshold) {
        return (before > threshold && after <= threshold)
                || (before > 0 && after == 0);
    }

    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            syncNow(player);
        }
    }

    /**
     * The respawn position is new, so any cached shelter result is dropped. RuntimeState is kept,
     * so the zone hysteresis carries over.
     */
    private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ShelterDetector.forget(player.getUUID());
            syncNow(player);
        }
    }

    /**
     * Replaces the whole RuntimeState: fresh hysteresis, lastSent null and forceSync true, so the
     * next check always sends.
     */
    private static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ShelterDetector.forget(player.getUUID());
            RUNTIME.put(player.getUUID(), new RuntimeState());
            syncNow(player);
        }
    }

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        RUNTIME.remove(event.getEntity().getUUID());
        ShelterDetector.forget(event.getEntity().getUUID());
    }

    /**
     * Any block change near a position can alter shelter, so cached results nearby are cleared.
     */
    private static void onBlockBreak(BreakBlockEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            ShelterDetector.invalidateNear(level, event.getPos());
        }
    }

    private static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            ShelterDetector.invalidateNear(level, event.getPos());
        }
    }

    private static void onServerStopping(ServerStoppingEvent event) {
        RUNTIME.clear();
        ShelterDetector.clear();
    }

    /**
     * Per-player data that is not persisted: zone confirmation state and what was last sent to the
     * client.
     */
    private static final class RuntimeState {
        private final ZoneHysteresis hysteresis = new ZoneHysteresis();

        private SyncFingerprint lastSent;

        /**
         * Half of Long.MIN_VALUE keeps tick minus lastSyncTick positive without overflow. At tick
         * 0 the difference is 2^62, so the first correction is due at once.
         */
        private long lastSyncTick = Long.MIN_VALUE / 2L;

        /**
         * Starts true, so the first syncIfNeeded for a new state always sends.
         */
        private boolean forceSync = true;
    }

    /**
     * The displayed values last handed to the client, compared field by field to detect changes.
     */
    private record SyncFingerprint(
            int protectionMask,
            DangerZone activeZone,
            int remaining,
            int rate,
            boolean sheltered
    ) {
    }
}
