/*
 * Tests how ore written during world generation is recorded per chunk, and how a player's later
 * break of it earns harvest experience. generateOre stands in for the ore feature: it writes into
 * a proto chunk section and passes the old and new state to NaturalHarvestOrigins, which keeps the
 * record in the chunk's NATURAL_HARVEST attachment. breakGeneratedCoal moves that record onto the
 * level's chunk, then opens the harvest scopes in the order a break runs them while a provider
 * records awards. A single award follows only when the block is gone before the actual phase. A
 * rewrite of the position spends the record, and ore written into a neighbouring chunk or into a
 * chunk at the FEATURES status is not recorded.
 */
package de.ixvenia.dtccore.harvest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Start;
import de.calsator.neofab.neoforge.event.level.BlockDropsEvent;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.registry.ModAttachments;
import de.ixvenia.dtccore.registry.ModItems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import org.junit.jupiter.api.Test;

/** The ore record of world generation and the actual phase of a player's break. */
class NaturalHarvestJoinTest {
    private static final Start START = Start.boot(Path.of("target", "test-server"), false);
    private static final BlockState COAL = Blocks.COAL_ORE.defaultBlockState();

    /** The ore feature writes into the proto chunk's section; NaturalHarvestOreMixin hands the write on. */
    private static ProtoChunk generateOre(BlockPos pos, BlockState ore, ChunkStatus status) {
        // Worked example: (9002, 40, 202) lies in chunk (562, 12), since 9002 >> 4 = 562 and 202
        // >> 4 = 12.
        ProtoChunk proto = new ProtoChunk(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4), status);
        // The region holds only this one chunk.
        WorldGenRegion region = new WorldGenRegion(proto.getPos(), Map.of(proto.getPos(), proto));
        BlockState before = proto.getSection(proto.getSectionIndex(pos.getY()))
                .setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, ore, false);
        NaturalHarvestOrigins.oreWritten(region, pos, before, ore);
        return proto;
    }

    /** A progression owner that records the experience awards. */
    private static CharacterProgressionApi.Registration ledger(List<CharacterProgressionApi.AwardRequest> awards) {
        return CharacterProgressionApi.registerProvider(Identifier.parse("i9:ledger"), new CharacterProgressionApi.Provider() {
            @Override
            public Optional<CharacterProgressionApi.Snapshot> snapshot(UUID playerId) {
                // The 7 here is the revision the booked award is asserted to carry as
                // expectedRevision.
                return Optional.of(new CharacterProgressionApi.Snapshot(1, 7, 0, 1, 0, 100, 0, 0));
            }

            @Override
            public CharacterProgressionApi.AwardResult award(UUID playerId, CharacterProgressionApi.AwardRequest request) {
                awards.add(request);
                return new CharacterProgressionApi.AwardResult("accepted", request.baseXp(), 8);
            }
        }).orElseThrow();
    }

    /**
     * A miner breaks generated coal ore. ServerPlayerGameMode.destroyBlock removes the block (unless told
     * not to), then calls playerDestroy (NaturalHarvestActualMixin) with the tool as it was; inside it the
     * drop handling that NaturalHarvestDropsMixin wraps. Returns the experience awards.
     */
    private static List<CharacterProgressionApi.AwardRequest> breakGeneratedCoal(String miner, BlockPos pos,
            boolean removeFirst) {
        ServerLevel level = START.server.overworld();
        ProtoChunk proto = generateOre(pos, COAL, ChunkStatus.EMPTY);
        // The ore write left a record at this position that is not yet spent.
        assertFalse(proto.getExistingDataOrNull(ModAttachments.NATURAL_HARVEST.get()).find(pos.asLong()).spent());
        // The generated chunk becomes the level's chunk, attachments and all.
        level.setBlock(pos, COAL, 3);
        level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4)
                .setData(ModAttachments.NATURAL_HARVEST.get(), proto.getExistingDataOrNull(ModAttachments.NATURAL_HARVEST.get()));
        // The player stands one block above the ore and 1.5 blocks toward negative z.
        ServerPlayer player = START.join(miner, pos.getX() + 0.5, pos.getY() + 1, pos.getZ() - 1.5);
        // The repair hammer is a claw hammer, one of the tools a natural harvest accepts.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.REPAIR_HAMMER.get()));
        List<CharacterProgressionApi.AwardRequest> awards = new ArrayList<>();
        // Resources close in reverse order, so the harvest scope closes before the provider
        // registration does.
        try (var owner = ledger(awards); var harvest = NaturalHarvestScope.open(level, player, pos, COAL, true)) {
            // The copy fixes the tool as it was before the break, and the later scopes receive
            // that copy.
            ItemStack tool = player.getMainHandItem().copy();
            // Whether the block is already gone when the actual phase opens decides whether the
            // break counts.
            if (removeFirst) level.removeBlock(pos, false);
            try (var actual = NaturalHarvestScope.actual(level, player, pos, COAL, null, tool)) {
                try (var drops = NaturalHarvestScope.drops(level, pos, COAL, null, player, tool)) {
                    ItemEntity drop = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                            new ItemStack(Items.COAL));
                    // ready receives the drops event carrying the one coal item.
                    NaturalHarvestScope.ready(new BlockDropsEvent(level, pos, COAL, null, List.of(drop), player, tool));
                    // The result of addFreshEntity tells the scope whether the level took the
                    // drop.
                    NaturalHarvestScope.emitted(level, drop, level.addFreshEntity(drop));
                    // Each phase is marked completed before its scope closes, and the drops phase
                    // finishes inside the actual phase.
                    drops.completed();
                }
                actual.completed();
            }
        }
        return awards;
    }

    @Test
    void generatedOreBrokenByAPlayerAwardsHarvestExperienceOnce() {
        List<CharacterProgressionApi.AwardRequest> awards = breakGeneratedCoal("coal_miner", new BlockPos(9002, 40, 202), true);
        assertEquals(1, awards.size());
        assertEquals(CharacterProgressionApi.AwardSource.HARVEST_CONFIRMED, awards.getFirst().source());
        // The 6 is the experience the one generated coal block earns.
        assertEquals(6, awards.getFirst().baseXp());
        assertEquals(7, awards.getFirst().expectedRevision());
        // The actual phase counts only once the block is gone; a break that reaches it earlier earns nothing.
        assertEquals(List.of(), breakGeneratedCoal("early_miner", new BlockPos(9006, 40, 206), false));
    }

    @Test
    void onlyOreWrittenBeforeTheFeatureStepIsRecordedAndARewriteSpendsIt() {
        BlockPos pos = new BlockPos(9010, 30, 210);
        // A coal write into a chunk at the FEATURES status leaves no attachment.
        assertNull(generateOre(pos, COAL, ChunkStatus.FEATURES).getExistingDataOrNull(ModAttachments.NATURAL_HARVEST.get()));
        // Stone is not ore, so writing it leaves no record.
        assertNull(generateOre(pos, Blocks.STONE.defaultBlockState(), ChunkStatus.EMPTY)
                .getExistingDataOrNull(ModAttachments.NATURAL_HARVEST.get()));
        ProtoChunk proto = generateOre(pos, COAL, ChunkStatus.EMPTY);
        WorldGenRegion region = new WorldGenRegion(proto.getPos(), Map.of(proto.getPos(), proto));
        // A later ore write over the recorded position uses the record up.
        BlockState iron = Blocks.IRON_ORE.defaultBlockState();
        // setBlockState returns the coal it replaces, so the record sees coal overwritten by iron.
        NaturalHarvestOrigins.oreWritten(region, pos, proto.setBlockState(pos, iron, 2), iron);
        assertTrue(proto.getExistingDataOrNull(ModAttachments.NATURAL_HARVEST.get()).find(pos.asLong()).spent());
        // Ore the feature spills into a neighbouring chunk of the region is not recorded.
        BlockPos outside = pos.offset(16, 0, 0);
        ProtoChunk neighbour = new ProtoChunk(new ChunkPos(outside.getX() >> 4, outside.getZ() >> 4), ChunkStatus.EMPTY);
        // The region is built around proto's position but also holds the neighbour, so the write
        // can reach the neighbour through it.
        region = new WorldGenRegion(proto.getPos(), Map.of(proto.getPos(), proto, neighbour.getPos(), neighbour));
        NaturalHarvestOrigins.oreWritten(region, outside, neighbour.setBlockState(outside, COAL, 2), COAL);
        assertNull(neighbour.getExistingDataOrNull(ModAttachments.NATURAL_HARVEST.get()));
    }
}
