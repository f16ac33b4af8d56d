/*
 * Checks that bare-handed punches on stone drop a loose stone each time the damage passes a 10 HP
 * step, at most two per block, and that a punch with an item held drops none. harvested is the
 * shared counter for side harvests and is also used by IronScrapHarvestTest. It adds up matching
 * item entities in a box around and below the block and matching stacks in the player's inventory,
 * so a drop counts whether it is still lying there or was picked up.
 */
package de.ixvenia.dtccore.blockhp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixvenia.dtccore.api.BlockHpApi;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class LooseStoneHarvestTest {
    /** Loose stones lying at the block, or below it, or picked up by the player. */
    static int looseStones(ServerPlayer player, BlockPos pos) {
        // Looks up the loose-stone item in the item registry using LooseStoneHarvest.ITEM.
        return harvested(player, pos, BuiltInRegistries.ITEM.getValue(LooseStoneHarvest.ITEM));
    }

    /** Items of a side harvest lying at the block, or below it, or picked up by the player. */
    static int harvested(ServerPlayer player, BlockPos pos, Item item) {
        // Dropped beside the block, they fall while the swing's cooldown runs.
        AABB below = new AABB(pos.getX() - 1, -64, pos.getZ() - 1, pos.getX() + 2, pos.getY() + 2, pos.getZ() + 2);
        // The box spans one block to each side of the block, from y -64 up to two above it.
        return BlockHpServiceTest.LEVEL.getEntitiesOfClass(ItemEntity.class, below).stream()
                .filter(e -> e.getItem().is(item)).mapToInt(e -> e.getItem().getCount()).sum()
                + player.getInventory().getNonEquipmentItems().stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    @Test
    void punchingStoneBareHandedPaysALooseStonePerTenHpAtMostTwice() {
        BlockPos pos = BlockHpServiceTest.stone(4002, 600);
        ServerPlayer player = BlockHpServiceTest.miner("puncher", 4000.5, 600, pos);
        // Each pass first tops the total up to hit × 10 − 0.5 HP: 9.5, 19.5, then 29.5. The 0.935
        // punch then carries it past 10, 20 and 30.
        for (int hit = 1; hit <= 3; hit++) {
            // Each punch crosses the next 10 HP step after other damage brought the block close to it.
            BlockHpApi.damage(BlockHpServiceTest.LEVEL, pos, hit * 10 - 0.5 - BlockHpServiceTest.damage(pos) / 1000.0,
                    1, BlockHpApi.DamageKind.MELEE, null);
            BlockHpServiceTest.swing(player, pos, hit);
            // Math.min caps the expected count at two, because the third step is crossed but pays
            // no stone.
            assertEquals(Math.min(hit, 2), looseStones(player, pos));
        }
        // A punch holding an item pays nothing.
        BlockPos other = BlockHpServiceTest.stone(4002, 605);
        ServerPlayer holding = BlockHpServiceTest.miner("stick_puncher", 4000.5, 605, other);
        holding.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        // 9.5 HP plus the stick punch passes 10 HP, so the step is crossed and only the held item
        // stops the payout.
        BlockHpApi.damage(BlockHpServiceTest.LEVEL, other, 9.5, 1, BlockHpApi.DamageKind.MELEE, null);
        BlockHpServiceTest.swing(holding, other, 1);
        assertTrue(BlockHpServiceTest.damage(other) > 10_000);
        assertEquals(0, looseStones(holding, other));
    }
}
