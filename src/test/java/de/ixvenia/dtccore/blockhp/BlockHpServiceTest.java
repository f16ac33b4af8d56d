/*
 * Runs block HP end to end on a booted server. Clients' mining payloads go through the network
 * codec, and break, place, explosion and chunk-watch events are posted on the event bus. Damage is
 * kept per block in milli-HP in a chunk attachment and read back through BlockHpService.snapshot.
 * Nearby players receive delta and chunk payloads, which the tests check by filtering each
 * connection's sent payloads. A hit needs a swing start, then an intent with the same sequence, in
 * reach, within the impact window. Each test works at its own coordinates in the shared overworld.
 */
package de.ixvenia.dtccore.blockhp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Start;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.level.BlockEvent;
import de.calsator.neofab.neoforge.event.level.ChunkWatchEvent;
import de.calsator.neofab.neoforge.event.level.ExplosionEvent;
import de.calsator.neofab.neoforge.event.level.block.BreakBlockEvent;
import de.calsator.neofab.neoforge.network.registration.NetworkRegistry;
import de.ixvenia.dtccore.api.AreaProtectionApi;
import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.network.BlockHitIntentPayload;
import de.ixvenia.dtccore.network.BlockHpDeltaPayload;
import de.ixvenia.dtccore.network.BlockSwingStartPayload;
import de.ixvenia.dtccore.network.ChunkBlockHpPayload;
import de.ixvenia.dtccore.network.ManagedSwingAnimationPayload;
import de.ixvenia.dtccore.registry.ModAttachments;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Block HP through the running mod: mining payloads, break/place, explosions, projectiles, sync, protection. */
class BlockHpServiceTest {
    /**
     * Also used by the harvest tests, which reuse LEVEL and these helpers.
     */
    static final Start START = Start.boot(Path.of("target", "test-server"), false);
    static final ServerLevel LEVEL = START.server.overworld();

    /** A player logs in at x, y 64, z + 0.5 and looks at pos. */
    static ServerPlayer miner(String name, double x, int z, BlockPos pos) {
        ServerPlayer player = START.join(name, x, 64, z + 0.5);
        // Aims the eyes at the block's centre; the reach test moves the player away and re-aims
        // after moving back.
        player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(pos));
        return player;
    }

    static BlockPos stone(int x, int z) {
        BlockPos pos = new BlockPos(x, 64, z);
        // Flag 3 updates neighbours and sends the change to clients, per the standard setBlock
        // flags.
        LEVEL.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        return pos;
    }

    /** The client sends the payload: it goes through its codec to the server's handler. */
    static void send(ServerPlayer player, CustomPacketPayload payload) {
        // transmit encodes and decodes the payload, so the server handles the same decoded form a
        // real connection would deliver.
        NetworkRegistry.handleOnServer(player, NetworkRegistry.transmit(
                NetworkRegistry.Direction.TO_SERVER, payload, LEVEL.registryAccess()));
    }

    /** One managed swing at the west face: start, the impact window, the intent, then the cooldown. */
    static void swing(ServerPlayer player, BlockPos pos, int sequence) {
        send(player, new BlockSwingStartPayload(pos, Direction.WEST, sequence));
        // Five ticks falls inside the impact window. The thirty ticks after the intent let the
        // cooldown run out before the next swing.
        START.tick(5);
        send(player, new BlockHitIntentPayload(pos, Direction.WEST, sequence));
        START.tick(30);
    }

    static int damage(BlockPos pos) {
        // A block without a record reads 0; values are milli-HP, so 935 means 0.935 HP.
        return BlockHpService.snapshot(LEVEL, pos).map(s -> s.diskRecord().damageMilliHp()).orElse(0);
    }

    static <T> List<T> sent(ServerPlayer player, Class<T> type) {
        // Filters by class, so getFirst and getLast pick among payloads of one type only.
        return player.connection.sentPayloads.stream().filter(type::isInstance).map(type::cast).toList();
    }

    @Test
    void swingStartThenHitIntentDamagesTheBlockAndDestroysItAtZero() {
        BlockPos pos = stone(4002, 0);
        ServerPlayer miner = miner("miner", 4000.5, 0, pos);
        ServerPlayer watcher = START.join("watcher", 3996.5, 64, 0.5);

        swing(miner, pos, 1);
        // Bare hand on stone: fists 1.1 HP less 15% armor.
        assertEquals(935, damage(pos));
        // The nearby watcher receives the miner's swing animation and a delta giving stone's 450
        // maximum HP, with the block still present.
        assertEquals(miner.getId(), sent(watcher, ManagedSwingAnimationPayload.class).getFirst().entityId());
        BlockHpDeltaPayload delta = sent(watcher, BlockHpDeltaPayload.class).getLast();
        assertEquals(450, delta.maxHp());
        assertFalse(delta.removed());

        // The total becomes 449 + 0.935 = 449.935 HP, so the next 0.935 punch passes 450 and
        // destroys the block.
        BlockHpService.damage(LEVEL, pos, 449.0, 1.0, BlockHpApi.DamageKind.MELEE, null);
        swing(miner, pos, 2);
        assertTrue(LEVEL.getBlockState(pos).isAir());
        // Destroying the block drops its record, and watchers get a final delta marked removed.
        assertTrue(BlockHpService.snapshot(LEVEL, pos).isEmpty());
        assertTrue(sent(watcher, BlockHpDeltaPayload.class).getLast().removed());
    }

    @Test
    void hitIntentsWithoutSwingStartOrOutOfReachChangeNothing() {
        BlockPos pos = stone(4002, 20);
        ServerPlayer miner = miner("reach", 4000.5, 20, pos);
        // An intent with no swing started before it.
        send(miner, new BlockHitIntentPayload(pos, Direction.WEST, 1));
        // Another sequence than the started swing is no hit either.
        send(miner, new BlockSwingStartPayload(pos, Direction.WEST, 2));
        START.tick(5);
        send(miner, new BlockHitIntentPayload(pos, Direction.WEST, 3));
        assertEquals(0, damage(pos));

        // A proper start and intent, but the miner steps out of reach in between.
        send(miner, new BlockSwingStartPayload(pos, Direction.WEST, 4));
        START.tick(5);
        // This puts the miner about 12 blocks from the block, out of reach.
        miner.setPos(3990.5, 64, 20.5);
        send(miner, new BlockHitIntentPayload(pos, Direction.WEST, 4));
        assertEquals(0, damage(pos));
        // Too late after the start, the swing is void even back in reach.
        miner.setPos(4000.5, 64, 20.5);
        miner.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(pos));
        send(miner, new BlockSwingStartPayload(pos, Direction.WEST, 5));
        // 30 ticks is well past the window that the 5-tick waits fall inside.
        START.tick(30);
        send(miner, new BlockHitIntentPayload(pos, Direction.WEST, 5));
        assertEquals(0, damage(pos));
    }

    @Test
    void breaksOfHpBlocksAreCancelledAndPlacingAnotherBlockClearsTheStaleRecord() {
        BlockPos pos = stone(4002, 40);
        ServerPlayer player = START.join("breaker", 4000.5, 64, 40.5);
        // 10 HP is stored as 10_000 milli-HP.
        BlockHpService.damage(LEVEL, pos, 10, 1.0, BlockHpApi.DamageKind.MELEE, null);
        // A survival break of a block that has a record is cancelled, and the record keeps its
        // damage.
        BreakBlockEvent survival = NeoForge.EVENT_BUS.post(new BreakBlockEvent(LEVEL, pos, LEVEL.getBlockState(pos), player));
        assertTrue(survival.isCanceled());
        assertEquals(10_000, damage(pos));

        player.setGameMode(GameType.CREATIVE);
        // A creative break goes through, and the chunk is left with no damage attachment at all.
        BreakBlockEvent creative = NeoForge.EVENT_BUS.post(new BreakBlockEvent(LEVEL, pos, LEVEL.getBlockState(pos), player));
        assertFalse(creative.isCanceled());
        assertNull(LEVEL.getChunkAt(pos).getExistingDataOrNull(ModAttachments.BLOCK_DAMAGE.get()));

        BlockPos other = stone(4002, 41);
        BlockHpService.damage(LEVEL, other, 10, 1.0, BlockHpApi.DamageKind.MELEE, null);
        // A place event for the same block type keeps the existing record.
        NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(player, LEVEL, other, Blocks.STONE.defaultBlockState()));
        assertEquals(10_000, damage(other));
        // Swapping to cobblestone and then posting its place event drops the now stale record.
        LEVEL.setBlock(other, Blocks.COBBLESTONE.defaultBlockState(), 3);
        NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(player, LEVEL, other, Blocks.COBBLESTONE.defaultBlockState()));
        assertNull(LEVEL.getChunkAt(other).getExistingDataOrNull(ModAttachments.BLOCK_DAMAGE.get()));
    }

    @Test
    void explosionsDamageHpBlocksInsteadOfRemovingThem() {
        BlockPos pos = stone(4002, 60);
        BlockPos bedrock = pos.above();
        LEVEL.setBlock(bedrock, Blocks.BEDROCK.defaultBlockState(), 3);
        List<BlockPos> affected = new ArrayList<>(List.of(pos, bedrock));
        // Two affected blocks: stone, which has HP, and bedrock above it.
        Explosion explosion = new Explosion(null, null, Vec3.atCenterOf(pos), 4.0F, Explosion.BlockInteraction.DESTROY);
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(LEVEL, explosion, affected));
        // Stone is taken out of the affected list so the explosion does not remove it, and bedrock
        // stays in the list.
        assertEquals(List.of(bedrock), affected);
        // Radius 4 at the centre, all parts hit: 0.68 of 450 HP against 35% of the 0.15 armor.
        assertEquals(289_935, damage(pos));
        assertTrue(LEVEL.getBlockState(pos).is(Blocks.STONE));
    }

    @Test
    void arrowImpactsDamageTheBlockTheyHit() {
        BlockPos pos = stone(4010, 80);
        ServerPlayer archer = START.join("block_archer", 4000.5, 64, 80.5);
        Arrow arrow = new Arrow(EntityTypes.ARROW, LEVEL);
        arrow.setOwner(archer);
        arrow.setPos(4001.5, 64.5, 80.5);
        // Moving 2 blocks per tick along x from 4001.5, the arrow reaches the stone at x 4010
        // within the 10 ticks.
        arrow.setDeltaMovement(2.0, 0, 0);
        LEVEL.addFreshEntity(arrow);
        START.tick(10);
        // Checks only that some damage landed, not how much.
        assertTrue(damage(pos) > 0);
    }

    @Test
    void chunkSendsCarryTheRecordsWhichSurviveSavingTheChunk() {
        BlockPos pos = stone(4002, 100);
        ServerPlayer player = START.join("watch_chunk", 4000.5, 64, 100.5);
        // 20 HP off stone's 450 leaves the 430 that the chunk payload reports.
        BlockHpService.damage(LEVEL, pos, 20, 1.0, BlockHpApi.DamageKind.MELEE, null);
        // A record whose block was swapped without an event is stale and not sent.
        BlockPos swapped = stone(4003, 100);
        BlockHpService.damage(LEVEL, swapped, 20, 1.0, BlockHpApi.DamageKind.MELEE, null);
        LEVEL.setBlock(swapped, Blocks.COBBLESTONE.defaultBlockState(), 3);
        LevelChunk chunk = LEVEL.getChunkAt(pos);
        // The chunk-sent event makes the service send one payload carrying the chunk's records.
        NeoForge.EVENT_BUS.post(new ChunkWatchEvent.Sent(player, chunk, LEVEL));
        ChunkBlockHpPayload sent = sent(player, ChunkBlockHpPayload.class).getLast();
        assertEquals(chunk.getPos(), sent.chunkPos());
        // Only the stone record is listed; the swapped block's stale record is left out.
        assertEquals(List.of(pos), sent.records().stream().map(BlockHpDeltaPayload::pos).toList());
        assertEquals(430, sent.records().getFirst().currentHp());

        // A save-and-load round trip of the attachments keeps the 20_000 milli-HP.
        chunk.loadAttachments(chunk.saveAttachments());
        assertEquals(20_000, damage(pos));
    }

    @Test
    void areaProtectionDeniesBreaksPlacementsAndPlayerDamage() {
        // For x in [4900, 5000) the provider denies every operation except DAMAGE; everywhere
        // else, and for DAMAGE, it passes. It stays registered for the rest of the run, and its
        // range lies away from the other tests' coordinates.
        AreaProtectionApi.registerProvider(Identifier.fromNamespaceAndPath("i4", "guard"), (level, p, operation, actor) ->
                p.getX() >= 4900 && p.getX() < 5000 && operation != AreaProtectionApi.Operation.DAMAGE
                        ? AreaProtectionApi.Decision.DENY : AreaProtectionApi.Decision.PASS);
        BlockPos pos = stone(4902, 0);
        ServerPlayer player = miner("guarded", 4900.5, 0, pos);
        // Creative mode is used because creative breaks otherwise go through, as the break test
        // shows.
        player.setGameMode(GameType.CREATIVE);
        assertTrue(NeoForge.EVENT_BUS.post(new BreakBlockEvent(LEVEL, pos, LEVEL.getBlockState(pos), player)).isCanceled());
        assertTrue(NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(player, LEVEL, pos.above(), Blocks.STONE.defaultBlockState())).isCanceled());
        player.setGameMode(GameType.SURVIVAL);
        // A survival swing and a direct damage call with the player as actor both leave the block
        // at 0 damage, and the direct call reports it was not accepted.
        swing(player, pos, 1);
        assertEquals(0, damage(pos));
        assertFalse(BlockHpService.damage(LEVEL, pos, 5, 0, BlockHpApi.DamageKind.MELEE, player).accepted());
        // A denied explosion leaves the block alone altogether.
        List<BlockPos> affected = new ArrayList<>(List.of(pos));
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(LEVEL,
                new Explosion(null, null, Vec3.atCenterOf(pos), 4.0F, Explosion.BlockInteraction.DESTROY), affected));
        // The block is taken out of the affected list, so the explosion does not remove it, and it
        // also takes no HP damage.
        assertEquals(List.of(), affected);
        assertEquals(0, damage(pos));
    }

    /** A joined player of its own server whose world file sets the player block damage to 50%. */
    static ServerPlayer halfDamagePlayer(String name) throws Exception {
        // A fresh temp folder on each call keeps the 50% setting out of the shared server's world.
        Path world = Files.createDirectories(Files.createTempDirectory("i4-world").resolve("world"));
        Files.writeString(world.resolve("block7-world-settings.properties"), "blockDamagePlayer=50\n");
        // A separate server opened on that folder reads the settings file from the world
        // directory.
        MinecraftServer server = new MinecraftServer(world.getParent());
        ServerPlayer player = new ServerPlayer(server, server.overworld(), UUID.randomUUID(), name);
        player.setPos(4000.5, 64, 700.5);
        // Placed in the player list and added to the overworld, as a normal login would do.
        server.getPlayerList().placeNewPlayer(player);
        server.overworld().addFreshEntity(player);
        return player;
    }

    /** A team hit of bare-handed mining on stone, read with the given highest team rank. */
    static int teamHitMilli(ServerPlayer player, BlockPos pos, int teamRank) {
        ServerLevel level = player.level();
        // Every role at its baseline, so only teamRank changes between calls.
        Map<CharacterSkillRanks.Role, Integer> baseline = new EnumMap<>(CharacterSkillRanks.Role.class);
        for (CharacterSkillRanks.Role role : CharacterSkillRanks.Role.values()) baseline.put(role, role.baselineRank());
        var ranks = new BlockHpApi.NormalMiningTeamRanks(new CharacterSkillRanks.Snapshot(
                CharacterSkillRanks.CATALOG_ID, CharacterSkillRanks.CATALOG_VERSION, 0, baseline), teamRank);
        // As handleMiningIntent captures it: fists' 1.1 HP on stone, 85% left after the armor, 935 milli-HP unscaled.
        NormalTeamBlockHit hit = NormalTeamBlockHit.capture(level, player, player.getMainHandItem(), ItemStack.EMPTY,
                player.getInventory().getSelectedSlot(), DamageAssemblies.resolve(level, pos, level.getBlockState(pos)),
                BlockDamageProfiles.HAND, BlockMaterial.STONE, 1.1, 0.85, null);
        // With rank 0 the 935 milli-HP halves to 467.5, which the test expects as 468, so this
        // result is rounded up.
        return hit.damageMilli(reader -> ranks, 935, () -> true);
    }

    @Test
    void teamBonusHitsKeepTheServersPlayerDamagePercentage() throws Exception {
        ServerPlayer player = halfDamagePlayer("team");
        // The block goes into the separate server's own level, not LEVEL.
        BlockPos pos = new BlockPos(4002, 64, 700);
        player.level().setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        // Rank 2 adds 20% of the fists' 1.1 HP: 1122 milli-HP, halved by the server's 50%.
        assertEquals(561, teamHitMilli(player, pos, 2));
        // Without a bonus the plain hit is halved as well.
        assertEquals(468, teamHitMilli(player, pos, 0));
    }
}
