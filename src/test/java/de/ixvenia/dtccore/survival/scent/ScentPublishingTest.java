/*
 * Exercises scent sources through ScentApi. It covers publishing from carried meat, bloody hands,
 * dropped offal, carcasses and loud sounds, and manual add, lookup and remove. It also covers
 * removal when a carrier, chunk, level or server goes away, a per-tick budget on query candidates,
 * and the inputs the API refuses. All tests share one booted overworld and keep to separate
 * coordinates.
 */
package de.ixvenia.dtccore.survival.scent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Start;
import de.calsator.neofab.neoforge.common.ModConfigSpec;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.PlayLevelSoundEvent;
import de.calsator.neofab.neoforge.event.level.ChunkEvent;
import de.calsator.neofab.neoforge.event.level.LevelEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.ixvenia.dtccore.api.ScentApi;
import de.ixvenia.dtccore.api.ScentFeedCallback;
import de.ixvenia.dtccore.api.ScentHandle;
import de.ixvenia.dtccore.api.ScentReading;
import de.ixvenia.dtccore.config.ServerConfig;
import de.ixvenia.dtccore.registry.ModItems;
import de.ixvenia.dtccore.survival.hygiene.BloodyHandsService;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ScentPublishingTest {
    private static final Start START = Start.boot(Path.of("target", "test-server"), false);
    private static final ServerLevel LEVEL = START.server.overworld();

    private static void floor(int fromX, int toX, int z) {
        for (int x = fromX; x <= toX; x++) LEVEL.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
    }

    /**
     * Queries a radius of 1.0 around the position and throws when nothing is found, so a missing
     * scent fails the test at once.
     */
    private static ScentReading at(Vec3 position) {
        return ScentApi.query(LEVEL, position, 1.0).orElseThrow();
    }

    @Test
    void carcassesItemsPlayersAndLoudSoundsPublishScentsThatTheApiKeeps() {
        floor(7000, 7016, 0);
        ServerPlayer meatCarrier = START.join("scent_meat", 7000.5, 64, 0.5);
        meatCarrier.getInventory().setItem(0, new ItemStack(Items.BEEF));
        ServerPlayer bloody = START.join("scent_blood", 7003.5, 64, 0.5);
        BloodyHandsService.setBloody(bloody);
        ItemEntity offal = new ItemEntity(LEVEL, 7006.5, 64, 0.5, new ItemStack(ModItems.OFFAL.get()));
        LEVEL.addFreshEntity(offal);
        Cow cow = new Cow(EntityTypes.COW, LEVEL);
        cow.setPos(7015.5, 64, 0.5);
        LEVEL.addFreshEntity(cow);
        cow.kill(LEVEL);
        // The queries below run only after 41 server ticks, and every carrier set up above must
        // have published its scent by then.
        START.tick(41);

        // Attached sources record their carrier: the player's UUID here, and the offal item's UUID
        // below.
        assertEquals(ScentType.RAW_MEAT, at(meatCarrier.position()).type());
        assertEquals(meatCarrier.getUUID(), at(meatCarrier.position()).carrierId());
        assertEquals(ScentType.BLOODY_HANDS, at(bloody.position()).type());
        assertEquals(ScentType.OFFAL, at(offal.position()).type());
        assertEquals(offal.getUUID(), at(offal.position()).carrierId());
        assertEquals(ScentType.CARCASS, at(cow.position()).type());

        Vec3 bang = new Vec3(7012.5, 64, 0.5);
        // A block sound at volume 1.0 publishes NOISE during the post itself, because the query
        // follows with no tick in between.
        NeoForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtPosition(LEVEL, bang, SoundSource.BLOCKS, 1.0F));
        assertEquals(ScentType.NOISE, at(bang).type());

        // A manually added source can be read back by its handle; remove reports true, and later
        // lookups by that handle come back empty.
        ScentHandle handle = ScentApi.add(LEVEL, ScentType.BLOOD_TRAIL, new Vec3(7009.5, 64, 0.5), 1.0, 16.0, 200L, true)
                .orElseThrow();
        assertEquals(ScentType.BLOOD_TRAIL, ScentApi.lookup(LEVEL, handle).orElseThrow().type());
        assertTrue(ScentApi.remove(LEVEL, handle));
        assertTrue(ScentApi.lookup(LEVEL, handle).isEmpty());
    }

    @Test
    void sourcesGoWithTheirCarrierChunkLevelAndServer() {
        floor(7020, 7020, 20);
        ItemEntity meat = new ItemEntity(LEVEL, 7020.5, 64, 20.5, new ItemStack(Items.BEEF));
        LEVEL.addFreshEntity(meat);
        START.tick(21);
        assertEquals(ScentType.RAW_MEAT, at(meat.position()).type());
        // Once the carrying entity is discarded, a single tick is enough for its attached source
        // to be gone.
        meat.discard();
        START.tick(1);
        assertTrue(ScentApi.query(LEVEL, meat.position(), 1.0).isEmpty());

        Vec3 inChunk = new Vec3(7030.5, 64, 20.5);
        ScentHandle chunkSource = ScentApi.add(LEVEL, ScentType.CARCASS, inChunk, 1.0, 16.0, 200L, true).orElseThrow();
        // Unlike the entity case, a chunk unload drops the sources in that chunk during the post,
        // with no tick needed.
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(LEVEL.getChunkAt(BlockPos.containing(inChunk)), LEVEL));
        assertTrue(ScentApi.lookup(LEVEL, chunkSource).isEmpty());

        // A freshly built level gets its own registry once a source is added; unloading that level
        // removes the registry entirely, so find returns null.
        ServerLevel other = new ServerLevel(START.server, Level.OVERWORLD);
        other.setChunkForced(0, 0, true);
        ScentApi.add(other, ScentType.NOISE, new Vec3(8, 64, 8), 1.0, 16.0, 200L, true).orElseThrow();
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(other));
        assertNull(ScentRegistry.find(other));

        // Stopping a second server removes the registries of its levels but leaves the registry of
        // the main test level in place.
        MinecraftServer second = new MinecraftServer(Path.of("target", "i7-second-server"));
        second.overworld().setChunkForced(0, 0, true);
        ScentApi.add(second.overworld(), ScentType.NOISE, new Vec3(8, 64, 8), 1.0, 16.0, 200L, true).orElseThrow();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(second));
        assertNull(ScentRegistry.find(second.overworld()));
        assertNotNull(ScentRegistry.find(LEVEL));
    }

    @Test
    @SuppressWarnings("unchecked")
    void queriesShareATickBudgetThatTheNextServerTickRefills() {
        ServerLevel quiet = new ServerLevel(START.server, Level.OVERWORLD);
        quiet.setChunkForced(0, 0, true);
        Vec3 center = new Vec3(4.5, 64, 4.5);
        // Three NOISE sources at x 4.5, 5.5 and 6.5, all within the 8.0 query radius used below.
        for (int i = 0; i < 3; i++) {
            ScentApi.add(quiet, ScentType.NOISE, center.add(i, 0, 0), 1.0, 16.0, 400L, true).orElseThrow();
        }
        // The per-tick candidate limit is read from the server config by key and lowered to 2 for
        // this test.
        var limit = (ModConfigSpec.ConfigValue<Integer>) ServerConfig.SPEC.getValues().get("scent.maxCandidatesExaminedPerTick");
        limit.set(2);
        try {
            // A tick runs first, so the budget starts from the new limit of 2.
            START.tick(1);
            assertTrue(ScentApi.query(quiet, center, 8.0).isPresent());
            // After one successful query, an identical one finds nothing; the metrics then show 0
            // candidates left and 2 denials.
            assertTrue(ScentApi.query(quiet, center, 8.0).isEmpty());
            assertEquals(0, ScentApi.metrics(quiet).candidateBudgetRemaining());
            assertEquals(2, ScentApi.metrics(quiet).candidateBudgetDenials());
            // The next tick refills the budget, and the same query succeeds again.
            START.tick(1);
            assertTrue(ScentApi.query(quiet, center, 8.0).isPresent());
        } finally {
            // Sets the limit to 2048 even when an assert fails, because later tests share this
            // config.
            limit.set(2048);
        }
    }

    @Test
    void onlyLoudWorldSoundsAndSpacedPlayerSoundsBecomeNoise() {
        ServerPlayer player = START.join("scent_noise", 7050.5, 64, 60.5);
        Vec3 spot = new Vec3(7055.5, 64, 60.5);
        // The index size is counted first, so the assert can check that none of the next three
        // sounds added a source.
        int before = ScentApi.metrics(LEVEL).indexedSources();
        // A block sound at 0.5, a HOSTILE sound even at 1.0, and a player sound at 0.1 all fail to
        // become noise.
        NeoForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtPosition(LEVEL, spot, SoundSource.BLOCKS, 0.5F));
        NeoForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtPosition(LEVEL, spot, SoundSource.HOSTILE, 1.0F));
        NeoForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtEntity(player, SoundSource.PLAYERS, 0.1F));
        assertEquals(before, ScentApi.metrics(LEVEL).indexedSources());

        // Two player sounds at 0.3 posted back to back add only one source, since player sounds
        // must be spaced apart.
        NeoForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtEntity(player, SoundSource.PLAYERS, 0.3F));
        NeoForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtEntity(player, SoundSource.PLAYERS, 0.3F));
        assertEquals(before + 1, ScentApi.metrics(LEVEL).indexedSources());
        assertEquals(ScentType.NOISE, at(player.position()).type());
    }

    @Test
    void theApiRefusesBadSourcesAndUnloadedChunks() {
        Vec3 loaded = new Vec3(7060.5, 64, 80.5);
        // The chunk holding the position is force-loaded; shifting by 4 gives chunk coordinates
        // 441 and 5.
        LEVEL.setChunkForced(7060 >> 4, 80 >> 4, true);
        ScentFeedCallback feed = (level, consumer, source) -> ScentFeedCallback.Result.CONTINUE;
        // This overload also takes a feed callback; with null in the slot before it, the call
        // throws rather than returning empty.
        assertThrows(IllegalArgumentException.class,
                () -> ScentApi.add(LEVEL, ScentType.NOISE, loaded, 1.0, 16.0, 200L, true, null, feed));
        // A 0.0 in the first number, or 0L in place of 200L, is refused with an empty result, not
        // an exception.
        assertTrue(ScentApi.add(LEVEL, ScentType.NOISE, loaded, 0.0, 16.0, 200L, true).isEmpty());
        assertTrue(ScentApi.add(LEVEL, ScentType.NOISE, loaded, 1.0, 16.0, 0L, true).isEmpty());

        long rejected = ScentApi.metrics(LEVEL).unloadedChunkRejections();
        // A position at z 900000 lies in an unloaded chunk; the refusal is counted once in
        // unloadedChunkRejections.
        assertTrue(ScentApi.add(LEVEL, ScentType.NOISE, new Vec3(7060.5, 64, 900_000.5), 1.0, 16.0, 200L, true).isEmpty());
        assertEquals(rejected + 1, ScentApi.metrics(LEVEL).unloadedChunkRejections());

        ItemEntity gone = new ItemEntity(LEVEL, 7061.5, 64, 80.5, new ItemStack(Items.BEEF));
        gone.discard();
        // A discarded entity cannot carry an attached source, so addAttached returns empty.
        assertTrue(ScentApi.addAttached(LEVEL, gone, ScentType.RAW_MEAT, 1.0, 16.0, 200L, true).isEmpty());
    }
}
