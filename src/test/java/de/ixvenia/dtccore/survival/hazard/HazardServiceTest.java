/*
 * Exercises the danger-zone service: a player's per-zone timer drains while exposed, an empty
 * timer leads to damage, and the state reaches the client as DangerStatePayload messages. A test
 * provider picks the zone from x alone, so coordinates choose the zone. The tests cover live
 * ticking on the shared server, a second server whose world time is offset, reloading rules from a
 * data folder, and the step function HazardService exposes for tests.
 */
package de.ixvenia.dtccore.survival.hazard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Start;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.AddServerReloadListenersEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.resource.ListenerKey;
import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.api.DangerZone;
import de.ixvenia.dtccore.api.DangerZoneApi;
import de.ixvenia.dtccore.api.ProtectionType;
import de.ixvenia.dtccore.network.DangerStatePayload;
import de.ixvenia.dtccore.registry.ModAttachments;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HazardServiceTest {
    private static final Start START = Start.boot(Path.of("target", "test-server"), false);

    static {
        // The desert lies at x 7500 to 7599; everything else is the safe start forest.
        if (!DangerZoneApi.providerOwner().equals("hazard_test")) {
            DangerZoneApi.registerProvider("hazard_test",
                    (level, x, z) -> x >= 7500 && x < 7600 ? DangerZone.DESERT : DangerZone.START_FOREST);
        }
    }

    /**
     * Keeps only the danger payloads from everything the player's connection recorded, in send
     * order.
     */
    private static List<DangerStatePayload> sent(ServerPlayer player) {
        return player.connection.sentPayloads.stream()
                .filter(DangerStatePayload.class::isInstance).map(DangerStatePayload.class::cast).toList();
    }

    private static DangerStatePayload last(ServerPlayer player) {
        return sent(player).getLast();
    }

    private static void emptyDesertTimer(ServerPlayer player) {
        // Starts from the initial state with the desert timer already at zero, so exposure there
        // can hurt at once.
        player.setData(ModAttachments.DANGER_STATE, DangerPlayerData.initial().withRemaining(DangerZone.DESERT, 0));
    }

    @Test
    void anExposedPlayerDrainsIsSyncedAndHurtAndResyncsOnRespawnAndDimensionChange() {
        ServerPlayer player = START.join("hazard", 7500.5, 64, 5000.5);
        // Although the player stands in the desert, the first synced state still reports the start
        // forest with a full 3600-tick timer.
        assertEquals(DangerZone.START_FOREST, last(player).activeZone());
        assertEquals(3600, last(player).remainingTicks());
        emptyDesertTimer(player);
        START.tick(200);
        assertTrue(player.getHealth() < 20.0F, "hurt: " + player.getHealth());
        assertEquals(DangerZone.DESERT, last(player).activeZone());
        assertEquals(0, last(player).remainingTicks());
        // The reported -20 is the default rules' outdoor drain value, negated.
        assertEquals(-20, last(player).displayRatePerSecond());

        int count = sent(player).size();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player));
        // Respawn and dimension change each send exactly one new payload, and afterwards the
        // active zone is the start forest again.
        assertEquals(count + 2, sent(player).size());
        assertEquals(DangerZone.START_FOREST, last(player).activeZone());
    }

    @Test
    void damageComesEvenWhenTheWorldsGameTimeIsOffTheCheckCadence() {
        MinecraftServer server = new MinecraftServer(Path.of("target", "i7-hazard-server"));
        // The world was saved at game time 7, while this server session's tick count starts at 0.
        for (int i = 0; i < 7; i++) server.overworld().tick(() -> true);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), UUID.randomUUID(), "hazard_offset");
        player.setPos(7550.5, 64, 5100.5);
        server.getPlayerList().placeNewPlayer(player);
        server.overworld().addFreshEntity(player);
        emptyDesertTimer(player);
        for (int i = 0; i < 200; i++) server.tickServer();
        assertTrue(player.getHealth() < 20.0F, "hurt: " + player.getHealth());
    }

    @Test
    void dangerRulesReloadFromTheirFolderAndFallBackWithoutAValidFile(@TempDir Path pack) throws IOException {
        SimpleJsonResourceReloadListener<?> listener = NeoForge.EVENT_BUS.post(new AddServerReloadListenersEvent())
                .getListeners().get(ListenerKey.create(DtcCore.id("danger_rules")));
        Path file = pack.resolve("data/b7_core/b7_core/danger_rules/phase_6.json");
        Files.createDirectories(file.getParent());
        String rules = "{\"maximum_timer_ticks\":3600,\"outdoor_drain_ticks\":20,\"recovery_ticks\":10,"
                + "\"damage_interval_ticks\":%d,\"damage_health_points\":2.5,\"shelter_cache_ticks\":60,"
                + "\"zone_confirmations\":2,\"low_warning_ticks\":300,\"correction_sync_ticks\":200}";
        // A null parent means the loader sees only the temporary pack, so the reload reads exactly
        // this rules file.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {pack.toUri().toURL()}, null)) {
            Files.writeString(file, rules.formatted(40));
            listener.reload(new ResourceManager(PackType.SERVER_DATA, loader));
            // A valid file is taken field for field, here with a 40-tick damage interval.
            assertEquals(new DangerRules.Definition(3600, 20, 10, 40, 2.5F, 60, 2, 300, 200), DangerRules.current());
        }
        try (URLClassLoader loader = new URLClassLoader(new URL[] {pack.toUri().toURL()}, null)) {
            Files.writeString(file, rules.formatted(10));
            listener.reload(new ResourceManager(PackType.SERVER_DATA, loader));
            // With a 10-tick interval the file is not accepted and the rules fall back, shown by
            // the default interval of 80.
            assertEquals(80, DangerRules.current().damageIntervalTicks());
        } finally {
            // Reloading without the pack restores the defaults for the other tests, even when an
            // assertion above failed.
            listener.reload(new ResourceManager(PackType.SERVER_DATA));
        }
        assertEquals(new DangerRules.Definition(3600, 20, 10, 80, 1.0F, 40, 3, 600, 100), DangerRules.current());
    }

    @Test
    void theStepDrainsOnlyTheExposedTimerAndHurtsOnlyOnTheDamageInterval() {
        DangerRules.Definition rules = new DangerRules.Definition(3600, 20, 10, 80, 1.0F, 40, 3, 600, 100);
        DangerPlayerData empty = DangerPlayerData.initial().withRemaining(DangerZone.DESERT, 0)
                .withRemaining(DangerZone.SNOW, 100);
        // At time 160 with an 80-tick interval, the empty exposed timer deals damage. The
        // unexposed snow timer recovers by 10, from 100 to 110.
        HazardStepEngine.StepResult exposed = HazardService.processForTest(empty, DangerZone.DESERT, false, 160, rules);
        assertTrue(exposed.damage());
        assertEquals(-20, exposed.displayRatePerSecond());
        assertEquals(110, exposed.data().remaining(DangerZone.SNOW));
        // At time 140 the same state gives no damage, because 140 does not fall on the interval.
        assertFalse(HazardService.processForTest(empty, DangerZone.DESERT, false, 140, rules).damage());

        // Shelter turns the exposed zone into recovery: the desert timer rises from 0 to 10 and
        // the rate reads +10.
        HazardStepEngine.StepResult sheltered = HazardService.processForTest(empty, DangerZone.DESERT, true, 160, rules);
        assertFalse(sheltered.damage());
        assertEquals(10, sheltered.data().remaining(DangerZone.DESERT));
        assertEquals(10, sheltered.displayRatePerSecond());

        HazardStepEngine.StepResult guarded = HazardService.processForTest(
                empty.grant(ProtectionType.HEAT_PROTECTION), DangerZone.DESERT, false, 160, rules);
        assertFalse(guarded.damage());
        assertEquals(3600, guarded.data().remaining(DangerZone.DESERT));
        assertEquals(0, guarded.displayRatePerSecond());
    }
}
