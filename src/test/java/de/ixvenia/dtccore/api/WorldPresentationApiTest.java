/*
 * Checks the world and presentation contracts that companion mods use against the shared test
 * server. Structure connector providers are registered, checked for conflicting structure claims,
 * frozen into an order-independent fingerprint and summarised in snapshots. The mission tracker,
 * HUD and radar slots each accept a single owner. Sleeper profiles are confirmed only on a mob
 * that has not yet been added. Time, item search and tier palette helpers are checked against
 * fixed numbers. The global connector registry and the provider slots are server-wide and stay
 * frozen or owned after these tests.
 */
package de.ixvenia.dtccore.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.Start;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

/** World and presentation contracts for companion mods. */
class WorldPresentationApiTest {
    private static final Start START = Start.boot(Path.of("target", "test-server"), false);
    private static final ServerLevel LEVEL = START.server.overworld();
    /**
     * A 64-character hex string used for all three hash fields of every provider definition.
     */
    private static final String SHA = "0123456789abcdef".repeat(4);

    private static DtcStructureConnectorDefinition connector(String id, List<String> ids, List<String> patterns) {
        // Only the id, the exact structure ids and the wildcard patterns vary; placement,
        // entrance, category, connection type and the value 8 stay fixed for every connector.
        return new DtcStructureConnectorDefinition(id, ids, patterns, DtcStructureConnectorPlacementPhase.DETERMINISTIC_JIGSAW,
                new DtcStructureConnectorEntranceSchema("companion:door", DtcStructureConnectorEntranceSchema.Resolution.JIGSAW_METADATA,
                        true, true, 1, 2),
                DtcStructureConnectorCategory.RURAL, Set.of(DtcStructureConnectorConnectionType.ROAD), 8);
    }

    private static DtcStructureConnectorProviderDefinition provider(String id, DtcStructureConnectorDefinition... definitions) {
        return new DtcStructureConnectorProviderDefinition(id, "companion", "1.0", SHA, SHA, SHA, 1, List.of(definitions));
    }

    @Test
    void companionConnectorProvidersFreezeIntoOneStableFingerprint() {
        DtcStructureConnectorProviderDefinition farms = provider("companion:farms",
                connector("companion:barn", List.of("companion:barn"), List.of()),
                connector("companion:silo", List.of(), List.of("companion:silo_*")));
        DtcStructureConnectorProviderDefinition towns = provider("companion:towns",
                connector("companion:square", List.of("companion:square"), List.of()));
        // The global registry takes a supplier and a direct definition before freezing. Once
        // frozen it stays frozen for the whole server run, which is why the later register throws
        // an IllegalStateException.
        var global = DtcStructureConnectorProviderRegistry.global()
                .register(() -> towns).register(farms).freeze();
        String fingerprint = global.fingerprint();
        // The same providers registered in the opposite order give the same fingerprint. The
        // global list comes back as farms then towns even though towns was registered first.
        var reordered = new DtcStructureConnectorProviderRegistry().register(farms)
                .register(towns).freeze();
        assertEquals(fingerprint, reordered.fingerprint());
        assertEquals(List.of(farms, towns), global.providerDefinitions());
        // The silo connector claims structures by the wildcard companion:silo_*, so
        // companion:silo_north matches.
        assertTrue(global.provider("companion:farms").orElseThrow().connectorDefinitions().get(1)
                .matchesStructureId("companion:silo_north"));
        assertThrows(IllegalStateException.class, () -> global.register(towns));

        var door = new DtcStructureConnectorSnapshot.Point(10002, 64, 140);
        var bounds = new DtcStructureConnectorSnapshot.Bounds(new DtcStructureConnectorSnapshot.Point(10000, 60, 138),
                new DtcStructureConnectorSnapshot.Point(10008, 70, 146));
        var entrance = new DtcStructureConnectorSnapshot.Entrance("companion:front", door,
                DtcStructureConnectorSnapshot.HorizontalDirection.WEST, 1, 2);
        var barn = new DtcStructureConnectorSnapshot.Target("companion:barn_1", "companion:farms", "companion:barn",
                "companion:barn", DtcStructureConnectorTargetPolicy.DTC_REQUIRED, DtcStructureConnectorStatus.DTC_REQUIRED_TARGET,
                DtcStructureConnectorCategory.RURAL, Optional.of("minecraft:overworld"), Optional.of(door), Optional.of(bounds),
                DtcStructureConnectorSnapshot.Rotation.NONE, DtcStructureConnectorSnapshot.Mirror.NONE, List.of(entrance),
                Set.of(DtcStructureConnectorConnectionType.ROAD), 8, "");
        var snapshot = new DtcStructureConnectorSnapshot(1, fingerprint, List.of(barn));
        assertEquals(1, snapshot.count(DtcStructureConnectorStatus.DTC_REQUIRED_TARGET));
        // A fingerprint given in upper case is stored in the same form as the lower-case one.
        assertEquals(snapshot.fingerprint(), new DtcStructureConnectorSnapshot(1, fingerprint.toUpperCase(), List.of(barn)).fingerprint());
        // A connection already marked as a road cannot move to a trail.
        assertFalse(DtcStructureConnectorStatus.CONNECTED_ROAD.canTransitionTo(DtcStructureConnectorStatus.CONNECTED_TRAIL));
    }

    @Test
    void aConflictingClaimFailsTheWholeRegistryClosed() {
        var registry = new DtcStructureConnectorProviderRegistry()
                .register(provider("companion:bunkers", connector("companion:bunker", List.of(), List.of("companion:bunker_*"))));
        // The rival's exact id companion:bunker_east falls under the existing companion:bunker_*
        // pattern. The clash throws and puts the whole registry into a failed state whose reason
        // names the clashing id.
        assertThrows(IllegalArgumentException.class, () -> registry.register(provider("companion:rival",
                connector("companion:east", List.of("companion:bunker_east"), List.of()))));
        assertTrue(registry.isFailed());
        assertTrue(registry.failureReason().orElseThrow().contains("companion:bunker_east"));
        // Once failed, the registry refuses to freeze or list providers, so a partial set can
        // never be used.
        assertThrows(IllegalStateException.class, registry::freeze);
        assertThrows(IllegalStateException.class, registry::providerDefinitions);
        var broken = new DtcStructureConnectorProviderRegistry();
        // An exception thrown by a provider supplier also fails the registry. It reaches the
        // caller as an IllegalStateException.
        assertThrows(IllegalStateException.class, () -> broken.register(() -> {
            throw new IllegalStateException("adapter jar missing");
        }));
        assertTrue(broken.isFailed());
    }

    @Test
    void missionTrackerHudAndRadarsHaveOneOwnerEach() {
        List<String> tracked = new ArrayList<>();
        var active = new MissionTrackerApi.ActiveMission("m1", MissionTrackerApi.Kind.MISSION,
                "t", "d", "p", null, -2, 0b0111, 0b1010, 0, 0, true);
        // With the masks 0b0111 and 0b1010 this mission reports two completed objectives.
        assertEquals(2, active.completedObjectiveCount());
        var missions = new MissionTrackerApi.Provider() {
            @Override public MissionTrackerApi.Snapshot snapshot() {
                return new MissionTrackerApi.Snapshot(3, Optional.of(active), null);
            }

            @Override public void setTracked(String missionId, boolean state) {
                tracked.add(missionId);
            }
        };
        MissionTrackerApi.registerProvider("companion", missions);
        // The slot is held by its first owner, so a second registration throws, and unregistering
        // under a non-owner id leaves the owner in place.
        assertThrows(IllegalStateException.class, () -> MissionTrackerApi.registerProvider("rival", missions));
        MissionTrackerApi.unregisterProvider("rival");
        assertEquals(3, MissionTrackerApi.snapshot().revision());
        // A blank mission id never reaches the provider, so tracked ends up holding only m1.
        MissionTrackerApi.setTracked(" ", true);
        MissionTrackerApi.setTracked("m1", false);
        assertEquals(List.of("m1"), tracked);
        MissionTrackerApi.unregisterProvider("companion");
        // Once the owner unregisters, snapshot falls back to the shared EMPTY instance.
        assertSame(MissionTrackerApi.Snapshot.EMPTY, MissionTrackerApi.snapshot());
        assertFalse(MissionTrackerApi.externalHudVisible());
        // The HUD consumer stays registered after this test, and like the provider slot it refuses
        // a second owner.
        MissionTrackerApi.registerHudConsumer("companion", () -> true);
        assertTrue(MissionTrackerApi.externalHudVisible());
        assertThrows(IllegalStateException.class, () -> MissionTrackerApi.registerHudConsumer("rival", () -> false));

        RecoveryRadarApi.registerProvider("companion", () -> List.of(new RecoveryRadarApi.Marker(UUID.randomUUID(),
                "minecraft:overworld", 10000, 64, 150)));
        assertThrows(IllegalStateException.class, () -> RecoveryRadarApi.registerProvider("rival", List::of));
        var tracking = new TrailRadarApi.View(TrailRadarApi.Phase.TRACKING, 200, "minecraft:overworld",
                List.of(new TrailRadarApi.Marker(UUID.randomUUID(), "minecraft:deer", 10000, 64, 150)));
        // view hands back the provider's object itself, not a copy.
        TrailRadarApi.registerProvider("companion", () -> tracking);
        assertSame(tracking, TrailRadarApi.view());
        // A SEARCHING view carrying markers is rejected when it is built.
        assertThrows(IllegalArgumentException.class, () -> new TrailRadarApi.View(TrailRadarApi.Phase.SEARCHING, 200,
                "minecraft:overworld", tracking.markers()));
    }

    @Test
    void aSleeperProfileIsConfirmedOnlyOnItsFreshUnaddedMob() {
        ServerPlayer owner = START.join("sleeper", 10000.5, 64, 160.5);
        var mission = UUID.randomUUID();
        // The entity id is derived from the mission and the cellar name, and the zombie is given
        // that UUID and both mission tags so that it matches the profile.
        var profile = new MissionSleeperProfile(1, 1, mission, UUID.randomUUID(), owner.getUUID(),
                "minecraft:overworld", "cellar", "", "minecraft:zombie", MissionSleeperProfile.entityId(mission, "cellar"),
                MissionSleeperProfile.Profile.FERAL);
        Zombie sleeper = EntityTypes.ZOMBIE.create(LEVEL, EntitySpawnReason.EVENT);
        sleeper.setPos(10002.5, 64, 160.5);
        sleeper.setUUID(profile.entityId());
        sleeper.entityTags().add("dtc_mission_sleeper");
        sleeper.entityTags().add("dtc_mission_" + mission);
        var request = new MissionSleeperProfileEvent(LEVEL, sleeper, profile);
        // Without a marker stored in the mob's persistent data the profile is not accepted. After
        // marker(true) is written under KEY, read returns it with the true flag and acceptsMarker
        // answers true.
        assertFalse(profile.acceptsMarker(Bruecke2.persistentData(sleeper)));
        Bruecke2.persistentData(sleeper).put(MissionSleeperProfile.KEY, profile.marker(true));
        assertEquals(Optional.of(new MissionSleeperProfile.Stored(profile, true)),
                MissionSleeperProfile.read(Bruecke2.persistentData(sleeper)));
        assertTrue(profile.acceptsMarker(Bruecke2.persistentData(sleeper)));
        // Confirmation holds only while the mob is fresh: once it is added to the level, confirmed
        // reads false again.
        request.confirmApplied(sleeper, profile);
        assertTrue(request.confirmed());
        LEVEL.addFreshEntity(sleeper);
        assertFalse(request.confirmed());
        // A tag for a second mission makes the mob no longer match the profile.
        sleeper.entityTags().add("dtc_mission_" + UUID.randomUUID());
        assertFalse(profile.matches(sleeper));
    }

    @Test
    void timeSearchAndPaletteHelpersAnswerFromTheRunningMod() {
        long now = DtcTimeApi.activeTicks(LEVEL);
        // Active ticks equal the overworld game time.
        assertEquals(START.server.overworld().getGameTime(), now);
        // Each day counts as 72,000 ticks, so three days from now land 216,000 ticks later.
        assertEquals(now + 216_000, DtcTimeApi.deadlineAfterDays(now, 3));
        // Adding a day to a value near Long.MAX_VALUE overflows and throws instead of wrapping
        // around, and a zero-day duration is refused.
        assertThrows(ArithmeticException.class, () -> DtcTimeApi.deadlineAfterDays(Long.MAX_VALUE - 10, 1));
        assertThrows(IllegalArgumentException.class, () -> DtcTimeApi.durationForDays(0));

        // These cases fix the matcher's behaviour. A fragment of the display name matches, and the
        // English words match the display name given. The spelled-out form does not match the
        // other saw's name, and stone_ does not match an id that contains it in the middle.
        assertTrue(ItemSearchApi.matches("Säge", "Benzinkettensäge", "b7_gear:chainsaw"));
        assertTrue(ItemSearchApi.matches("chainsaw gasoline", "Benzinkettensäge"));
        assertFalse(ItemSearchApi.matches("kettensaege", "Handsäge"));
        assertTrue(ItemSearchApi.matches("iron ore", "Eisenerz"));
        assertFalse(ItemSearchApi.matches("stone_", "Bricks", "minecraft:mossy_stone_bricks"));

        // Over the whole tier range, rgbColor is always argbColor with the alpha byte masked off;
        // tier 7 lies outside that range and throws.
        for (int tier = TierPaletteApi.MINIMUM_TIER; tier <= TierPaletteApi.MAXIMUM_TIER; tier++) {
            assertEquals(TierPaletteApi.argbColor(tier) & 0xFFFFFF, TierPaletteApi.rgbColor(tier));
        }
        assertThrows(IllegalArgumentException.class, () -> TierPaletteApi.argbColor(7));
    }
}
