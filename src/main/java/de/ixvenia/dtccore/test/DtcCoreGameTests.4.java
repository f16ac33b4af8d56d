package de.ixvenia.dtccore.test;
import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.api.DamageAssemblyDefinition;
import de.ixvenia.dtccore.blockhp.DamageAssemblies;
import de.ixvenia.dtccore.blockhp.DamageStage;
import de.ixvenia.dtccore.registry.ModItems;
import de.ixvenia.dtccore.tier.TieredToolSystem;
import de.ixvenia.dtccore.tier.ToolTier;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Game tests for the block HP balance, per-tier axe hit counts on doors, and the four-block
 * double-door damage assembly.
 */
public final class DtcCoreGameTests {
    private static void blockAndDoorHpTiersMatchBalanceContract(GameTestHelper helper) {
        BlockPos stonePos = new BlockPos(1, 1, 1);
        BlockPos ironPos = new BlockPos(2, 1, 1);
        helper.setBlock(stonePos, Blocks.CONCRETE.pick(DyeColor.WHITE));
        helper.setBlock(ironPos, Blocks.IRON_BLOCK);
        // A one-point hit creates the HP record, so the snapshot below has a record to return;
        // without it orElseThrow would fail.
        BlockHpApi.damage(helper.getLevel(), helper.absolutePos(stonePos), 1, 1, BlockHpApi.DamageKind.MELEE, null);
        BlockHpApi.damage(helper.getLevel(), helper.absolutePos(ironPos), 1, 1, BlockHpApi.DamageKind.MELEE, null);
        helper.assertValueEqual(BlockHpApi.snapshot(helper.getLevel(), helper.absolutePos(stonePos)).orElseThrow().profile().maxHp(), 5_000, "concrete blocks must have exactly 5000 HP");
        helper.assertValueEqual(BlockHpApi.snapshot(helper.getLevel(), helper.absolutePos(ironPos)).orElseThrow().profile().maxHp(), 10_000, "metal blocks must have exactly 10000 HP");

        BlockPos woodDoorPos = new BlockPos(4, 1, 1);
        BlockState woodDoorState = Blocks.OAK_DOOR.defaultBlockState().setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER);
        helper.setBlock(woodDoorPos, woodDoorState);
        // Both halves are placed so the door is a complete two-block door before it is damaged.
        helper.setBlock(woodDoorPos.above(), woodDoorState.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER));
        BlockHpApi.damage(helper.getLevel(), helper.absolutePos(woodDoorPos), 1, 1, BlockHpApi.DamageKind.MELEE, null);
        helper.assertValueEqual(BlockHpApi.snapshot(helper.getLevel(), helper.absolutePos(woodDoorPos)).orElseThrow().profile().maxHp(), 500, "wooden doors must have exactly 500 HP per leaf");

        BlockPos ironDoorPos = new BlockPos(6, 1, 1);
        BlockState ironDoorState = Blocks.IRON_DOOR.defaultBlockState().setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER);
        helper.setBlock(ironDoorPos, ironDoorState);
        helper.setBlock(ironDoorPos.above(), ironDoorState.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER));
        BlockHpApi.damage(helper.getLevel(), helper.absolutePos(ironDoorPos), 1, 1, BlockHpApi.DamageKind.MELEE, null);
        helper.assertValueEqual(BlockHpApi.snapshot(helper.getLevel(), helper.absolutePos(ironDoorPos)).orElseThrow().profile().maxHp(), 3_000, "metal doors must have exactly 3000 HP per leaf");
        helper.succeed();
    }

    private static void normalWoodDoorAxeHitsMatchAllTiers(GameTestHelper helper) {
        Item[] items = {Items.NETHERITE_AXE, Items.DIAMOND_AXE, Items.IRON_AXE, Items.STONE_AXE, Items.WOODEN_AXE};
        // Indexed as [item][tier.number() - 1]; rows follow the order of items and the six columns
        // are tiers 1 to 6. Stone and wooden axes share the same counts.
        int[][] expectedHits = {
                {3, 3, 3, 2, 2, 2},
                {5, 5, 4, 4, 4, 3},
                {13, 12, 10, 9, 8, 8},
                {25, 22, 20, 18, 16, 15},
                {25, 22, 20, 18, 16, 15}
        };
        BlockPos doorPos = new BlockPos(4, 1, 4);
        BlockPos absoluteDoorPos = helper.absolutePos(doorPos);
        for (int i = 0; i < items.length; i++) {
            for (ToolTier tier : ToolTier.values()) {
                // A new stack per tier keeps one tier setting from carrying into the next run.
                ItemStack stack = new ItemStack(items[i]);
                TieredToolSystem.setTier(stack, tier.number());
                // tier.number() must run from 1 to at most 6, or the column index falls outside
                // the row.
                helper.assertValueEqual(destroyFreshWoodDoor(helper, doorPos, absoluteDoorPos, stack, false), expectedHits[i][tier.number() - 1],
                        items[i] + " must match the 500-HP door corridor at " + tier);
            }
        }
        // Only T5 and T6 netherite power attacks are expected to break the 500-HP door in a single
        // hit.
        for (ToolTier tier : List.of(ToolTier.TIER_5, ToolTier.TIER_6)) {
            ItemStack stack = new ItemStack(Items.NETHERITE_AXE);
            TieredToolSystem.setTier(stack, tier.number());
            helper.assertValueEqual(destroyFreshWoodDoor(helper, doorPos, absoluteDoorPos, stack, true), 1,
                    "a complete T5/T6 netherite power attack must destroy the simple door");
        }
        int hits = destroyFreshWoodDoor(helper, doorPos, absoluteDoorPos, new ItemStack(ModItems.REPAIR_HAMMER.get()), false);
        // The repair hammer is checked against an inclusive range of 30 to 50 hits, not an exact
        // count.
        helper.assertTrue(hits >= 30 && hits <= 50, "repair hammer door hits must remain in 30-50, got " + hits);
        helper.succeed();
    }

    /**
     * Places a closed oak door and counts hits until it breaks. The expected counts assume every
     * call starts on an undamaged door.
     */
    private static int destroyFreshWoodDoor(GameTestHelper helper, BlockPos doorPos, BlockPos absoluteDoorPos, ItemStack stack, boolean powerAttack) {
        BlockState state = Blocks.OAK_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER)
                .setValue(BlockStateProperties.OPEN, false);
        helper.setBlock(doorPos, state);
        helper.setBlock(doorPos.above(), state.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER));
        // Returns the 1-based number of the breaking hit and fails after 100 hits that do not
        // break the door.
        for (int i = 1; i <= 100; i++) {
            // A new UUID on each hit, so no two hits share that id.
            BlockHpApi.DamageResult result = BlockHpApi.damageWithItem(helper.getLevel(), absoluteDoorPos, stack, 0, powerAttack,
                    BlockHpApi.DamageKind.MINING, null, UUID.randomUUID());
            if (result.destroyed()) {
                return i;
            }
            // Only checked for hits that did not break the door; the breaking hit returns before
            // this line.
            helper.assertTrue(result.accepted(), "door damage unexpectedly rejected for " + stack);
        }
        throw new AssertionError("door survived 100 hits from " + stack);
    }

    private static void blockReplacementDoesNotInheritHp(GameTestHelper helper) {
        BlockPos plankPos = new BlockPos(5, 1, 1);
        helper.setBlock(plankPos, Blocks.OAK_PLANKS);
        BlockPos absolutePlankPos = helper.absolutePos(plankPos);
        BlockHpApi.damage(helper.getLevel(), absolutePlankPos, 25, 0, BlockHpApi.DamageKind.MELEE, null);
        // Guards the check below, because an empty snapshot there would mean nothing unless a
        // record existed first.
        helper.assertTrue(BlockHpApi.snapshot(helper.getLevel(), absolutePlankPos).isPresent(), "precondition: wood has a damage record");
        // Putting a different block in place must drop the record kept for the planks.
        helper.setBlock(plankPos, Blocks.STONE);
        helper.assertTrue(BlockHpApi.snapshot(helper.getLevel(), absolutePlankPos).isEmpty(),
                "a replacement block must never inherit the old fingerprint or HP");
        helper.succeed();
    }

    private static void doubleDoorIsOneFourPartDamageAssembly(GameTestHelper helper) {
        BlockPos leftPos = new BlockPos(5, 1, 4);
        BlockPos rightPos = leftPos.east();
        BlockState leftState = Blocks.OAK_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER)
                .setValue(DoorBlock.FACING, Direction.NORTH)
                .setValue(DoorBlock.HINGE, DoorHingeSide.LEFT)
                .setValue(BlockStateProperties.OPEN, false)
                .setValue(BlockStateProperties.POWERED, false);
        BlockState rightState = leftState.setValue(DoorBlock.HINGE, DoorHingeSide.RIGHT);
        helper.setBlock(leftPos, leftState);
        helper.setBlock(leftPos.above(), leftState.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER));
        helper.setBlock(rightPos, rightState);
        helper.setBlock(rightPos.above(), rightState.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER));

        BlockPos leftAbs = helper.absolutePos(leftPos);
        BlockPos rightAbs = helper.absolutePos(rightPos);
        // Hitting the right upper quarter must charge the shared record: 1000 - 200 = 800.
        BlockHpApi.damage(helper.getLevel(), rightAbs.above(), 200, 1, BlockHpApi.DamageKind.MELEE, null);
        // Read through the left lower block, which the test requires to be the master.
        BlockHpApi.Snapshot snapshot = BlockHpApi.snapshot(helper.getLevel(), leftAbs).orElseThrow();
        helper.assertValueEqual(snapshot.master(), leftAbs, "double door does not use the canonical left/lower master");
        helper.assertValueEqual(snapshot.profile().maxHp(), 1_000, "wooden double door does not have exactly 2 x 500 HP");
        helper.assertValueEqual(snapshot.currentHp(), 800, "double-door light threshold is not exactly 800 HP");
        helper.assertValueEqual(snapshot.assembly().parts().size(), 4, "double-door assembly does not contain all four block positions");
        helper.assertValueEqual(BlockHpApi.snapshot(helper.getLevel(), rightAbs.above()).orElseThrow().master(), leftAbs,
                "a non-master quarter does not resolve to the shared record");

        VoxelShape leftShape = BlockHpApi.ballisticShape(helper.getLevel(), leftAbs).orElseThrow();
        VoxelShape rightShape = BlockHpApi.ballisticShape(helper.getLevel(), rightAbs).orElseThrow();
        // The ray runs along z through the left leaf at x + 0.97, beside the shared seam; a null
        // clip means the fracture opening lets it through.
        helper.assertTrue(leftShape.clip(
                new Vec3(leftAbs.getX() + 0.97D, leftAbs.getY() + 0.8D, leftAbs.getZ() + 2.0D),
                new Vec3(leftAbs.getX() + 0.97D, leftAbs.getY() + 0.8D, leftAbs.getZ() - 1.0D), leftAbs) == null,
                "left leaf does not expose its half of the common seam fracture");
        // The same check at x + 0.03 of the right leaf, the other side of the seam.
        helper.assertTrue(rightShape.clip(
                new Vec3(rightAbs.getX() + 0.03D, rightAbs.getY() + 0.8D, rightAbs.getZ() + 2.0D),
                new Vec3(rightAbs.getX() + 0.03D, rightAbs.getY() + 0.8D, rightAbs.getZ() - 1.0D), rightAbs) == null,
                "right leaf does not expose its half of the common seam fracture");

        // A second hit through another quarter: 800 - 400 = 400, which must select the HEAVY
        // stage.
        BlockHpApi.damage(helper.getLevel(), rightAbs, 400, 1, BlockHpApi.DamageKind.MELEE, null);
        BlockHpApi.Snapshot heavySnapshot = BlockHpApi.snapshot(helper.getLevel(), leftAbs.above()).orElseThrow();
        helper.assertValueEqual(heavySnapshot.currentHp(), 400, "double-door heavy threshold is not exactly 400 HP");
        helper.assertValueEqual(heavySnapshot.stage(), DamageStage.HEAVY, "400 HP does not select the large common opening");

        // Repair entered through a non-master quarter must restore all 200 points to the shared
        // record: 400 + 200 = 600.
        helper.assertTrue(BlockHpApi.repair(helper.getLevel(), rightAbs.above(), 200) == 200,
                "repair through a non-master quarter did not restore shared HP");
        helper.assertValueEqual(BlockHpApi.snapshot(helper.getLevel(), leftAbs).orElseThrow().currentHp(), 600,
                "double-door repair was not applied to the shared record");

        // 10000 exceeds the 600 HP left, so one hit must remove all four quarters together.
        helper.assertTrue(BlockHpApi.damage(helper.getLevel(), rightAbs.above(), 10_000, 1,
                BlockHpApi.DamageKind.ZOMBIE, null).destroyed(), "double door did not destroy atomically");
        for (BlockPos quarter : List.of(leftPos, leftPos.above(), rightPos, rightPos.above())) {
            helper.assertTrue(helper.getLevel().getBlockState(helper.absolutePos(quarter)).isAir(),
                    "double-door destruction left a quarter at " + quarter);
        }
        // One assembly may drop at most one item entity, not one per quarter.
        helper.assertTrue(helper.getEntities(EntityTypes.ITEM).size() <= 1, "double-door assembly emitted duplicate drops");
        helper.succeed();
    }

    private static void doubleDoorMixedOpenStateRemainsShared(GameTestHelper helper) {
        BlockPos leftPos = new BlockPos(5, 1, 4);
        BlockPos rightPos = leftPos.east();
        BlockState leftState = Blocks.OAK_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER)
                .setValue(DoorBlock.FACING, Direction.NORTH)
                .setValue(DoorBlock.HINGE, DoorHingeSide.LEFT)
                .setValue(BlockStateProperties.OPEN, false)
                .setValue(BlockStateProperties.POWERED, false);
        BlockState rightState = leftState.setValue(DoorBlock.HINGE, DoorHingeSide.RIGHT);
        helper.setBlock(leftPos, leftState);
        helper.setBlock(leftPos.above(), leftState.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER));
        helper.setBlock(rightPos, rightState);
        helper.setBlock(rightPos.above(), rightState.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER));

        BlockPos leftAbs = helper.absolutePos(leftPos);
        BlockPos rightAbs = helper.absolutePos(rightPos);
        // Leaves the shared record at 1000 - 200 = 800 before one leaf is opened.
        BlockHpApi.damage(helper.getLevel(), rightAbs, 200, 1, BlockHpApi.DamageKind.MELEE, null);

        // One leaf opens while the other stays closed; both leaves must still resolve to one shared damage assembly.
        helper.getLevel().setBlock(leftAbs, leftState.setValue(BlockStateProperties.OPEN, true), 3);
        // Resolved from the state now in the world, with the left leaf open and the right leaf
        // closed.
        DamageAssemblyDefinition leftDefinition = DamageAssemblies.resolve(helper.getLevel(), leftAbs,
                helper.getLevel().getBlockState(leftAbs));
        DamageAssemblyDefinition rightDefinition = DamageAssemblies.resolve(helper.getLevel(), rightAbs,
                helper.getLevel().getBlockState(rightAbs));
        helper.assertValueEqual(leftDefinition.kind(), DamageAssemblyDefinition.Kind.DOUBLE_DOOR,
                "mixed OPEN state split the clicked leaf into a single-door assembly");
        helper.assertValueEqual(rightDefinition.kind(), DamageAssemblyDefinition.Kind.DOUBLE_DOOR,
                "mixed OPEN state split the neighbour leaf into a single-door assembly");
        helper.assertValueEqual(leftDefinition.master(), rightDefinition.master(),
                "mixed OPEN state gave the two leaves different masters");
        helper.assertValueEqual(BlockHpApi.snapshot(helper.getLevel(), rightAbs).orElseThrow().currentHp(), 800,
                "opening one leaf changed or lost shared double-door HP");
        helper.succeed();
    }

    private static void openDoubleDoorKeepsSharedHalfHoles(GameTestHelper helper) {
        BlockPos leftPos = new BlockPos(5, 1, 4);
        BlockPos rightPos = leftPos.east();
        BlockState leftState = Blocks.OAK_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER)
                .setValue(DoorBlock.FACING, Direction.NORTH)
                .setValue(DoorBlock.HINGE, DoorHingeSide.LEFT)
                .setValue(BlockStateProperties.OPEN, false)
                .setValue(BlockStateProperties.POWERED, false);
        BlockState rightState = leftState.setValue(DoorBlock.HINGE, DoorHingeSide.RIGHT);
        helper.setBlock(leftPos, leftState);
        helper.setBlock(leftPos.above(), leftState.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER));
        helper.setBlock(rightPos, rightState);
        helper.setBlock(rightPos.above(), rightState.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER));
        BlockPos leftAbs = helper.absolutePos(leftPos);
        BlockPos rightAbs = helper.absolutePos(rightPos);

        // Damage is applied while both leaves are closed, so the shared record holds 800 before
        // either leaf opens.
        BlockHpApi.damage(helper.getLevel(), leftAbs, 200, 1, BlockHpApi.DamageKind.MELEE, null);
        // Flag 3 sends block updates to neighbours and clients, as a normal door toggle does.
        helper.getLevel().setBlock(leftAbs, leftState.setValue(BlockStateProperties.OPEN, true), 3);
        helper.getLevel().setBlock(rightAbs, rightState.setValue(BlockStateProperties.OPEN, true), 3);

        for (BlockPos leafPos : List.of(leftAbs, rightAbs)) {
            helper.assertValueEqual(DamageAssemblies.resolve(helper.getLevel(), leafPos,
                    helper.getLevel().getBlockState(leafPos)).kind(), DamageAssemblyDefinition.Kind.DOUBLE_DOOR,
                    "an open leaf fell back to single-door damage geometry");
            for (BlockPos segmentPos : List.of(leafPos, leafPos.above())) {
                // 0.8 on the lower block and 0.2 on the upper block both lie 0.2 from the seam
                // between the two halves, so each ray crosses the same half-hole.
                double handleHeight = segmentPos.equals(leafPos) ? 0.8D : 0.2D;
                VoxelShape shape = BlockHpApi.ballisticShape(helper.getLevel(), segmentPos).orElseThrow();
                // East-west rays at z + 0.03 cross the handle side of the open leaf.
                Vec3 fromWest = new Vec3(segmentPos.getX() - 1.0D, segmentPos.getY() + handleHeight, segmentPos.getZ() + 0.03D);
                Vec3 fromEast = new Vec3(segmentPos.getX() + 2.0D, segmentPos.getY() + handleHeight, segmentPos.getZ() + 0.03D);
                // Clipped in both directions, because the hole must be open from either side.
                helper.assertTrue(shape.clip(fromWest, fromEast, segmentPos) == null,
                        "open double-door segment lost its handle-side half-hole from the west: " + shape.toAabbs());
                helper.assertTrue(shape.clip(fromEast, fromWest, segmentPos) == null,
                        "open double-door segment lost its handle-side half-hole from the east: " + shape.toAabbs());

                // Rays near the hinge must still hit material from both sides.
                Vec3 hingeFromWest = new Vec3(segmentPos.getX() - 1.0D, segmentPos.getY() + handleHeight, segmentPos.getZ() + 0.97D);
                // At z + 0.97 the rays cross the hinge side, which must stay solid.
                Vec3 hingeFromEast = new Vec3(segmentPos.getX() + 2.0D, segmentPos.getY() + handleHeight, segmentPos.getZ() + 0.97D);
                helper.assertTrue(shape.clip(hingeFromWest, hingeFromEast, segmentPos) != null,
                        "open double-door segment incorrectly cut beside its hinge");
                helper.assertTrue(shape.clip(hingeFromEast, hingeFromWest, segmentPos) != null,
                        "open double-door hinge material vanished from the reverse side");
            }
        }

        // The leaves end open, closed, open, closed. The first pass changes nothing, because both
        // leaves are already open.
        for (int i = 0; i < 4; i++) {
            boolean open = i % 2 == 0;
            helper.getLevel().setBlock(leftAbs, helper.getLevel().getBlockState(leftAbs).setValue(BlockStateProperties.OPEN, open), 3);
            helper.getLevel().setBlock(rightAbs, helper.getLevel().getBlockState(rightAbs).setValue(BlockStateProperties.OPEN, open), 3);
            // Read through a non-master quarter; toggling OPEN must leave the shared record at
            // 800.
            helper.assertValueEqual(BlockHpApi.snapshot(helper.getLevel(), rightAbs.above()).orElseThrow().currentHp(), 800,
                    "open/close cycle changed the shared double-door HP");
        }
        helper.succeed();
    }
}
