/*
 * Checks that punching an oak log under leaves pays one oak plank for each 5 HP step it crosses,
 * at most two, and that a log announced as player-placed pays none. atTree sets up the log, the
 * leaves and a bare-handed player. punch first brings the log's damage to just under the next
 * step, then lets the player's swing cross that step, and returns the player's harvested plank
 * count.
 */
package de.ixvenia.dtccore.blockhp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.level.BlockEvent;
import de.ixvenia.dtccore.api.BlockHpApi;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

class StarterWoodHarvestTest {
    /** An oak log under leaves, and a bare-handed player in front of it. */
    static ServerPlayer atTree(String name, int z) {
        BlockPos pos = new BlockPos(4002, 64, z);
        BlockHpServiceTest.LEVEL.setBlock(pos, Blocks.OAK_LOG.defaultBlockState(), 3);
        BlockHpServiceTest.LEVEL.setBlock(pos.above(), Blocks.OAK_LEAVES.defaultBlockState(), 3);
        return BlockHpServiceTest.miner(name, 4000.5, z, pos);
    }

    /** A punch after other damage brought the log close to the hit's 5 HP step. */
    static int punch(ServerPlayer player, BlockPos pos, int hit) {
        // Tops the damage up to 0.5 HP below hit × 5, taking BlockHpServiceTest.damage as
        // thousandths of HP. For example, hit 2 with 5.2 HP already dealt (5200) adds 10 − 0.5 −
        // 5.2 = 4.3, leaving the total at 9.5 for the swing to push past 10.
        BlockHpApi.damage(BlockHpServiceTest.LEVEL, pos, hit * 5 - 0.5 - BlockHpServiceTest.damage(pos) / 1000.0,
                1, BlockHpApi.DamageKind.MELEE, null);
        BlockHpServiceTest.swing(player, pos, hit);
        // Over hits 1 to 3 the test expects 1, 2 and 2, so the count grows with each step until
        // the cap.
        return LooseStoneHarvestTest.harvested(player, pos, Items.OAK_PLANKS);
    }

    @Test
    void punchingATreesLogPaysAPlankPerFiveHpAtMostTwiceButAPlacedLogNone() {
        ServerPlayer player = atTree("woodcutter", 620);
        BlockPos tree = new BlockPos(4002, 64, 620);
        for (int hit = 1; hit <= 3; hit++) assertEquals(Math.min(hit, 2), punch(player, tree, hit));

        ServerPlayer builder = atTree("log_placer", 625);
        BlockPos placed = new BlockPos(4002, 64, 625);
        BlockState log = BlockHpServiceTest.LEVEL.getBlockState(placed);
        // Posting the place event for this log marks it as placed by an entity, which is why it
        // pays nothing.
        NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(builder, BlockHpServiceTest.LEVEL, placed, log));
        assertEquals(0, punch(builder, placed, 1));
    }
}
