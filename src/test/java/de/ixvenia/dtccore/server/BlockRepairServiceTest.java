/*
 * Drives repair-hammer clicks through the event bus on the booted server. A right-click on a
 * damaged HP block is cancelled and starts a timed repair, which takes material and durability
 * only on completion. withHammer stands a player 0.8 blocks north of the block, facing its centre.
 * rightClick posts the event with a north-facing hit. Each test uses its own z coordinate and
 * player name on the shared level.
 */
package de.ixvenia.dtccore.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Start;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.player.PlayerInteractEvent;
import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.blockhp.RepairMaterials;
import de.ixvenia.dtccore.network.SkinningStatePayload;
import de.ixvenia.dtccore.registry.ModItems;
import java.nio.file.Path;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The repair hammer on damaged HP blocks, as the game tests describe it, through the running server. */
class BlockRepairServiceTest {
    static final Start START = Start.boot(Path.of("target", "test-server"), false);
    /**
     * Every test shares this level, which is why each one works at its own position.
     */
    static final ServerLevel LEVEL = START.server.overworld();

    /** A survival player in front of pos (north of it), looking at it, with the hammer in the main hand. */
    static ServerPlayer withHammer(String name, BlockPos pos) {
        ServerPlayer player = START.join(name, pos.getX() + 0.5, pos.getY(), pos.getZ() - 0.8);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(pos));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.REPAIR_HAMMER.get()));
        return player;
    }

    static PlayerInteractEvent.RightClickBlock rightClick(ServerPlayer player, BlockPos pos) {
        // post returns the event, so callers read isCanceled from the result.
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false)));
    }

    static int count(ServerPlayer player, net.minecraft.world.item.Item item) {
        // Sums over every matching stack, since material may be split across slots.
        return player.getInventory().getNonEquipmentItems().stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    @Test
    void aRightClickStartsTheRepairWhichTakesMaterialAndDurabilityOnlyOnCompletion() {
        BlockPos pos = new BlockPos(4002, 64, 200);
        LEVEL.setBlock(pos, Blocks.OAK_PLANKS.defaultBlockState(), 3);
        // Leaves the planks at 200 of their 300 HP, as the assertions below show.
        BlockHpApi.damage(LEVEL, pos, 100, 1, BlockHpApi.DamageKind.MELEE, null);
        ServerPlayer player = withHammer("repairer", pos);
        ItemStack hammer = player.getMainHandItem();
        player.getInventory().add(new ItemStack(Items.OAK_PLANKS, 2));

        // The cancelled click means the hammer took over the use.
        assertTrue(rightClick(player, pos).isCanceled());
        START.tick(10);
        // Cancelling after 10 ticks returns true, since a repair was running, and leaves planks
        // and HP unchanged.
        assertTrue(BlockRepairService.cancelForPlayer(player));
        assertEquals(2, count(player, Items.OAK_PLANKS));
        assertEquals(200, BlockHpApi.snapshot(LEVEL, pos).orElseThrow().currentHp());

        rightClick(player, pos);
        // 40 ticks finish the repair, after which the service is idle for this player.
        START.tick(40);
        assertFalse(BlockRepairService.isActive(player));
        assertEquals(1, count(player, Items.OAK_PLANKS));
        // One plank repairs 25% of 300 wood HP.
        assertEquals(275, BlockHpApi.snapshot(LEVEL, pos).orElseThrow().currentHp());
        // The hammer loses one point of durability, and only at completion.
        assertEquals(1, hammer.getDamageValue());
        // Repair progress is sent as SkinningStatePayload, and the last one sent must be COMPLETE.
        assertEquals(SkinningStatePayload.COMPLETE, player.connection.sentPayloads.stream()
                .filter(SkinningStatePayload.class::isInstance).map(SkinningStatePayload.class::cast).toList().getLast().state());
    }

    static BlockPos door(BlockState lower, int z) {
        BlockPos pos = new BlockPos(4002, 64, z);
        // Both halves are set so the door forms a whole pair; only the lower half's position is
        // damaged.
        LEVEL.setBlock(pos, lower.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER), 3);
        LEVEL.setBlock(pos.above(), lower.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 3);
        BlockHpApi.damage(LEVEL, pos, 100, 1, BlockHpApi.DamageKind.MELEE, null);
        return pos;
    }

    @Test
    void aHammerClickOnADamagedDoorRepairsInsteadOfOpeningIt() {
        BlockPos pos = door(Blocks.OAK_DOOR.defaultBlockState(), 210);
        ServerPlayer player = withHammer("door_repairer", pos);
        player.getInventory().add(new ItemStack(Items.OAK_PLANKS));

        assertTrue(rightClick(player, pos).isCanceled());
        assertTrue(BlockRepairService.isActive(player));
        // The door stays closed because the cancelled event kept the normal open and close from
        // running.
        assertFalse(LEVEL.getBlockState(pos).getValue(DoorBlock.OPEN));
        // Ends the running repair so it does not keep ticking into other tests.
        BlockRepairService.cancelForPlayer(player);
    }

    @Test
    void repairsNeedTheBlocksMaterialAndCopperDoorsCopper() {
        BlockPos pos = new BlockPos(4002, 64, 220);
        LEVEL.setBlock(pos, Blocks.OAK_PLANKS.defaultBlockState(), 3);
        ServerPlayer player = withHammer("no_planks", pos);
        // An undamaged block is no repair and leaves the click alone.
        assertFalse(rightClick(player, pos).isCanceled());
        BlockHpApi.damage(LEVEL, pos, 100, 1, BlockHpApi.DamageKind.MELEE, null);
        player.getInventory().add(new ItemStack(Items.IRON_INGOT));
        // Iron is not a material for planks, so the click passes through and no repair starts.
        assertFalse(rightClick(player, pos).isCanceled());
        assertFalse(BlockRepairService.isActive(player));

        BlockPos copper = door(Blocks.COPPER_DOOR.defaultBlockState(), 230);
        // The requirement is built from the door's block state and its HP profile.
        var requirement = RepairMaterials.forBlock(LEVEL.getBlockState(copper),
                BlockHpApi.snapshot(LEVEL, copper).orElseThrow().profile(), 25);
        assertEquals(Items.COPPER_INGOT, requirement.displayItem());
        // find returns null while no inventory stack satisfies the requirement, and the matching
        // stack once one is added.
        assertNull(requirement.find(player.getInventory()));
        player.getInventory().add(new ItemStack(Items.COPPER_INGOT));
        assertEquals(Items.COPPER_INGOT, requirement.find(player.getInventory()).getItem());
    }
}
