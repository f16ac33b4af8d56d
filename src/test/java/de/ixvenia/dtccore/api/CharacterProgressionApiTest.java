/*
 * Tests the character progression API around its single provider slot. The first registration owns
 * the slot, and reads, awards and batched skill-rank reads go through it while it stays current.
 * Once it is closed, every read answers empty, UNAVAILABLE or owner_unavailable. Registrations are
 * closed by try-with-resources or close(), so the next test can take the OWNER slot again. The
 * last test checks that the value records reject inconsistent arguments in their constructors.
 */
package de.ixvenia.dtccore.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Start;
import de.ixvenia.dtccore.api.craft.CharacterCraftContract;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.erfahrung.ErfahrungsQuellen;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

/** Character progression: the provider slot, owner-checked reads, award and the value contracts. */
class CharacterProgressionApiTest {
    private static final Start START = Start.boot(Path.of("target", "test-server"), false);
    private static final Identifier OWNER = Identifier.parse("companion:progression");
    /**
     * A fixed ledger returned by the test providers. Its revision must come back as the
     * expectedRevision of an award.
     */
    private static final CharacterProgressionApi.Snapshot LEDGER =
            new CharacterProgressionApi.Snapshot(1, 7, 120, 2, 20, 100, 1, 0);

    /**
     * A mutable EnumMap that holds each role at its baseline rank. Callers, including
     * CombatConfirmationApiTest, overwrite one role to build a valid skill snapshot.
     */
    static Map<CharacterSkillRanks.Role, Integer> baselineRanks() {
        Map<CharacterSkillRanks.Role, Integer> ranks = new EnumMap<>(CharacterSkillRanks.Role.class);
        for (CharacterSkillRanks.Role role : CharacterSkillRanks.Role.values()) ranks.put(role, role.baselineRank());
        return ranks;
    }

    @Test
    void creditedExperienceIsBookedThroughTheRegisteredProvider() {
        ServerPlayer miner = START.join("progression_miner", 10000.5, 64, 60.5);
        ServerPlayer creative = START.join("creative", 10000.5, 64, 62.5);
        // The creative player's credit must not become an award. Only one award is expected,
        // although the provider records requests for both players.
        creative.setGameMode(GameType.CREATIVE);
        List<CharacterProgressionApi.AwardRequest> awards = new ArrayList<>();
        var provider = new CharacterProgressionApi.Provider() {
            @Override public Optional<CharacterProgressionApi.Snapshot> snapshot(UUID playerId) {
                return Optional.of(LEDGER);
            }

            @Override public CharacterProgressionApi.AwardResult award(UUID playerId, CharacterProgressionApi.AwardRequest request) {
                // Records only requests for these two players, so credits from other tests'
                // players cannot change the count.
                if (playerId.equals(miner.getUUID()) || playerId.equals(creative.getUUID())) awards.add(request);
                return new CharacterProgressionApi.AwardResult("awarded", request.baseXp(), 8);
            }
        };
        try (CharacterProgressionApi.Registration registration =
                CharacterProgressionApi.registerProvider(OWNER, provider).orElseThrow()) {
            // Two credits to the miner arrive as one award. The expected 1_000_025 means the
            // 5_000_000 was limited to 1_000_000 and then added to 25.
            ErfahrungsQuellen.gutschreiben(miner, 25);
            ErfahrungsQuellen.gutschreiben(miner, 5_000_000);
            ErfahrungsQuellen.gutschreiben(creative, 25);
            // Awards are booked on later ticks, so the test ticks up to 41 times and stops at the
            // first award.
            for (int tick = 0; tick < 41 && awards.isEmpty(); tick++) START.tick(1);
            assertEquals(1, awards.size());
            CharacterProgressionApi.AwardRequest award = awards.getFirst();
            assertEquals(CharacterProgressionApi.AwardSource.HARVEST_CONFIRMED, award.source());
            assertEquals(1_000_025, award.baseXp());
            assertEquals(LEDGER.revision(), award.expectedRevision());
            assertTrue(registration.isCurrent());
        }
    }

    @Test
    void theFirstProviderOwnsTheSlotAndReadsFailClosedWithoutIt() {
        MinecraftServer server = START.server;
        var player = UUID.randomUUID();
        AtomicReference<CharacterProgressionApi.Registration> self = new AtomicReference<>();
        // Closes its own registration in the middle of a snapshot read. The registration exists
        // only after registerProvider returns, so it is passed in through self.
        var closesWhileReading = new CharacterProgressionApi.Provider() {
            @Override public Optional<CharacterProgressionApi.Snapshot> snapshot(UUID playerId) {
                self.get().close();
                return Optional.of(LEDGER);
            }

            @Override public Optional<Map<UUID, Optional<CharacterSkillRanks.Snapshot>>> skillRanksBatchSnapshot(
                    MinecraftServer expectedServer, List<UUID> playerIds) {
                return Optional.of(Map.of(playerIds.getFirst(), Optional.empty()));
            }
        };
        CharacterProgressionApi.Registration first = CharacterProgressionApi.registerProvider(OWNER, closesWhileReading).orElseThrow();
        self.set(first);
        CharacterProgressionApi.ProviderWitness witness = CharacterProgressionApi.providerWitness();
        // The slot is already owned, so a different owner gets an empty Optional instead of a
        // registration.
        assertTrue(CharacterProgressionApi.registerProvider(Identifier.parse("companion:rival"), id -> Optional.of(LEDGER)).isEmpty());
        // A batch answer must cover exactly the asked ids; a repeated id is refused before asking.
        assertTrue(CharacterProgressionApi.skillRanksBatchSnapshot(server, List.of(player, UUID.randomUUID())).isEmpty());
        assertTrue(CharacterProgressionApi.skillRanksBatchSnapshot(server, List.of(player)).isPresent());
        assertTrue(CharacterProgressionApi.skillRanksBatchSnapshot(server, List.of(player, player)).isEmpty());
        // The provider went away while it answered: its answer is dropped.
        assertTrue(CharacterProgressionApi.snapshot(player).isEmpty());
        // The witness taken while first was current also reports that first is gone.
        assertFalse(first.isCurrent());
        assertFalse(witness.current());

        CharacterProgressionApi.Registration second = CharacterProgressionApi.registerProvider(OWNER, id -> Optional.of(LEDGER)).orElseThrow();
        // Closing first again, after it already closed itself, leaves the newer registration
        // current.
        first.close();
        assertTrue(second.isCurrent());
        assertEquals(Optional.of(LEDGER), CharacterProgressionApi.snapshot(player));
        second.close();
        // After the last provider closes, every read fails closed: the award code is
        // owner_unavailable, craft and mission reads are UNAVAILABLE, and skill ranks are empty.
        var request = new CharacterProgressionApi.AwardRequest(
                CharacterProgressionApi.AwardSource.KILL_CONFIRMED, UUID.randomUUID(), 10, 0);
        assertEquals("owner_unavailable", CharacterProgressionApi.award(player, request).code());
        assertEquals(CharacterCraftContract.ReadStatus.UNAVAILABLE, CharacterProgressionApi.craftSnapshot(server, player).status());
        assertEquals(CharacterProgressionApi.MissionReadStatus.UNAVAILABLE, CharacterProgressionApi.missionSnapshot(player).status());
        assertTrue(CharacterProgressionApi.skillRanksSnapshot(server, player).isEmpty());
    }

    @Test
    void progressionAndSkillContractsRejectInconsistentValues() {
        // The first combination of values is refused and the second is accepted, so the Snapshot
        // constructor checks how its fields relate to each other.
        assertThrows(IllegalArgumentException.class, () -> new CharacterProgressionApi.Snapshot(1, 0, 100, 5, 100, 100, 4, 0));
        new CharacterProgressionApi.Snapshot(1, 0, 100, 300, 0, 0, 299, 299);
        // A base XP of 1_000_000_001 is just past the accepted range.
        assertThrows(IllegalArgumentException.class, () -> new CharacterProgressionApi.AwardRequest(
                CharacterProgressionApi.AwardSource.BOOK_CONSUMED, UUID.randomUUID(), 1_000_000_001L, 0));

        Map<CharacterSkillRanks.Role, Integer> ranks = baselineRanks();
        ranks.put(CharacterSkillRanks.Role.LOCK_HANDLING, 3);
        var snapshot = new CharacterSkillRanks.Snapshot(CharacterSkillRanks.CATALOG_ID, 1, 0, ranks);
        // Changing the map after construction leaves the snapshot's rank at 3, so the snapshot
        // does not keep the caller's map live.
        ranks.put(CharacterSkillRanks.Role.LOCK_HANDLING, 0);
        assertEquals(3, snapshot.rank(CharacterSkillRanks.Role.LOCK_HANDLING));
        assertEquals(Optional.of(CharacterSkillRanks.Role.DRAW_CONTROL), CharacterSkillRanks.Role.fromId("b7_skills:draw_control"));
        // The same map with LOCK_HANDLING at 4 is refused, while 3 was accepted.
        ranks.put(CharacterSkillRanks.Role.LOCK_HANDLING, 4);
        assertThrows(IllegalArgumentException.class, () -> new CharacterSkillRanks.Snapshot(CharacterSkillRanks.CATALOG_ID, 1, 0, ranks));

        var untracked = new CharacterCraftContract.Snapshot(
                CharacterCraftContract.ReadStatus.UNTRACKED, 3, Optional.empty());
        // An UNCHANGED result paired with an UNTRACKED snapshot and the value 5 is refused.
        assertThrows(IllegalArgumentException.class, () -> new CharacterCraftContract.Result(
                CharacterCraftContract.Code.UNCHANGED, untracked, 5));
        // 64 hex characters, used for both digest fields of the terms.
        String digest = "ab".repeat(32);
        var terms = new CharacterCraftContract.Terms(UUID.randomUUID(), "minecraft:overworld", 0L, 1,
                "companion:bench_recipe", 2, digest, digest);
        var job = new CharacterCraftContract.Job(5, UUID.randomUUID(), terms, 0,
                CharacterCraftContract.Phase.READY, Optional.empty());
        var counters = List.of(0L, 0L, 0L, 0L, 0L);
        // With a job whose first argument is 5, the values 5 and 4 are accepted, while 6 and 5 on
        // the next line are refused.
        new CharacterCraftContract.Tracking(UUID.randomUUID(), UUID.randomUUID(), 1, 5, 4, counters, List.of(job));
        assertThrows(IllegalArgumentException.class, () -> new CharacterCraftContract.Tracking(
                UUID.randomUUID(), UUID.randomUUID(), 1, 6, 5, counters, List.of(job)));
    }
}
