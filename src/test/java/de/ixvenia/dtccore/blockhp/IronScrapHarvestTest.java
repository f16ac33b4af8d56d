/*
 * Checks the iron scrap side harvest: mining iron ore with a pickaxe pays one metal scrap each
 * time the damage crosses a third of the ore's 600 HP, three in total. Damage applied directly
 * through BlockHpApi brings the ore just short of each mark, so one managed swing of about 20 HP
 * crosses it. LooseStoneHarvestTest.harvested counts scrap lying near the block or already in the
 * inventory.
 */
package de.ixvenia.dtccore.blockhp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.registry.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class IronScrapHarvestTest {
    @Test
    void miningIronOreWithAPickaxePaysThreeScrapOverItsHp() {
        BlockPos pos = new BlockPos(4002, 64, 640);
        BlockHpServiceTest.LEVEL.setBlock(pos, Blocks.IRON_ORE.defaultBlockState(), 3);
        ServerPlayer player = BlockHpServiceTest.miner("ore_miner", 4000.5, 640, pos);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        // Earlier mining brought the 600 HP ore close to the first third; the swing's 20 HP crosses it.
        BlockHpApi.damage(BlockHpServiceTest.LEVEL, pos, 190, 1, BlockHpApi.DamageKind.MINING, player);
        assertEquals(0, LooseStoneHarvestTest.harvested(player, pos, ModItems.METAL_SCRAP.get()));
        BlockHpServiceTest.swing(player, pos, 1);
        assertEquals(1, LooseStoneHarvestTest.harvested(player, pos, ModItems.METAL_SCRAP.get()));
        // The swing that destroys the ore pays the rest.
        BlockHpApi.damage(BlockHpServiceTest.LEVEL, pos, 379, 1, BlockHpApi.DamageKind.MINING, player);
        BlockHpServiceTest.swing(player, pos, 2);
        assertTrue(BlockHpServiceTest.LEVEL.getBlockState(pos).isAir());
        assertEquals(3, LooseStoneHarvestTest.harvested(player, pos, ModItems.METAL_SCRAP.get()));
    }
}
