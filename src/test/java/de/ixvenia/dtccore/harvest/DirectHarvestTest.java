/*
 * Tests that drops from a block a player breaks go straight into the player's inventory, and that
 * whatever does not fit stays in the world with an inventory-full notice. blockDrops stands in for
 * the wrapped drop handling. DirectHarvest.drops runs the original call, each drop's
 * addFreshEntity goes through emission, and afterEmission learns whether the level accepted the
 * entity.
 */
package de.ixvenia.dtccore.harvest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Start;
import de.ixvenia.dtccore.api.ItemNoticeApi;
import de.ixvenia.dtccore.network.ConfirmedItemNoticePayload;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class DirectHarvestTest {
    static final Start START = Start.boot(Path.of("target", "test-server"), false);
    static final ServerLevel LEVEL = START.server.overworld();

    /**
     * NaturalHarvestDropsMixin: handleBlockDrops runs inside DirectHarvest.drops, and its
     * addFreshEntity call of each drop goes through DirectHarvest.emission and afterEmission.
     */
    static void blockDrops(ServerPlayer player, BlockPos pos, ItemEntity drop) {
        // Arguments follow the order of handleBlockDrops: level, position, state, no block entity,
        // a mutable list of drops, the player and an empty tool.
        Object[] args = {LEVEL, pos, Blocks.STONE.defaultBlockState(), null, new ArrayList<>(List.of(drop)), player, ItemStack.EMPTY};
        DirectHarvest.drops(original -> {
            for (Object each : (List<?>) original[4]) {
                // The returned flag tells whether the level took the entity, and it is handed on
                // to afterEmission.
                boolean accepted = (Boolean) DirectHarvest.emission(
                        add -> ((ServerLevel) add[0]).addFreshEntity((Entity) add[1]), new Object[] {original[0], each});
                DirectHarvest.afterEmission(LEVEL, (Entity) each, accepted);
            }
            // The wrapped call yields nothing, so null stands for its result.
            return null;
        }, args);
    }

    static int cobblestone(ServerPlayer player) {
        // Sums cobblestone over all non-equipment slots, so split stacks count too.
        return player.getInventory().getNonEquipmentItems().stream().filter(s -> s.is(Items.COBBLESTONE)).mapToInt(ItemStack::getCount).sum();
    }

    static ItemEntity drop(BlockPos pos, ItemStack stack) {
        return new ItemEntity(LEVEL, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
    }

    @Test
    void aPlayersBlockDropsGoIntoTheInventoryAndWhatDoesNotFitDropsWithTheFullNotice() {
        BlockPos pos = new BlockPos(4001, 64, 800);
        ServerPlayer player = START.join("harvester", 4000.5, 64, 800.5);
        ItemEntity cobble = drop(pos, new ItemStack(Items.COBBLESTONE, 3));
        blockDrops(player, pos, cobble);
        assertEquals(3, cobblestone(player));
        // The drop went into the inventory and never remained in the level.
        assertNull(LEVEL.getEntity(cobble.getUUID()));

        // The inventory fills up, then its cobblestone slot gives one back: one more fits.
        while (player.getInventory().add(new ItemStack(Items.DIRT, 64))) { }
        // Tops the cobblestone stack up to its limit; the rest of the 1000 does not fit.
        player.getInventory().add(new ItemStack(Items.COBBLESTONE, 1000));
        ItemStack slot = player.getInventory().getNonEquipmentItems().stream().filter(s -> s.is(Items.COBBLESTONE)).findFirst().orElseThrow();
        slot.shrink(1);
        // Worked example: taking one from the full stack leaves room for exactly one, so of the 5
        // dropped, 1 enters and 4 stay behind.
        int full = cobblestone(player) + 1;
        ItemEntity rest = drop(pos, new ItemStack(Items.COBBLESTONE, 5));
        blockDrops(player, pos, rest);
        // The partly taken drop is the same entity, still in the level.
        assertSame(rest, LEVEL.getEntity(rest.getUUID()));
        assertEquals(4, rest.getItem().getCount());
        assertEquals(full, cobblestone(player));
        assertTrue(player.connection.sentPayloads.stream().anyMatch(payload ->
                payload instanceof ConfirmedItemNoticePayload notice && ItemNoticeApi.isInventoryFullMarker(notice.prototype())));
    }
}
