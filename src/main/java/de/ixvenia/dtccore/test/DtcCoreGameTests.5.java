package de.ixvenia.dtccore.test;
import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.blockhp.BlockDamageRegistryAudit;
import de.ixvenia.dtccore.blockhp.DamageStage;
import de.ixvenia.dtccore.blockhp.RepairMaterials;
import de.ixvenia.dtccore.blockhp.TierRegistryAudit;
import de.ixvenia.dtccore.entity.CarcassEntity;
import de.ixvenia.dtccore.registry.ModItems;
import de.ixvenia.dtccore.server.BlockRepairService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * GameTest bodies for block HP damage shapes, repair with the hammer, repair materials, the weapon
 * registry audit and animal carcasses. Each method passes or fails through the GameTestHelper it
 * receives.
 */
public final class DtcCoreGameTests {

    /**
     * A closed north-facing oak door at 500 HP. At 400 HP it must show a small see-through hole.
     * At 200 HP it must show a large hole that still blocks walking.
     */
    private static void doorDamageShapesHaveRealSmallAndLargeOpenings(GameTestHelper helper) {
        BlockPos local = new BlockPos(7, 1, 1);
        BlockState closed = Blocks.OAK_DOOR.defaultBlockState()
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER)
                .setValue(DoorBlock.OPEN, false)
                .setValue(DoorBlock.FACING, Direction.NORTH);
        helper.setBlock(local, closed);
        // A door is only valid with both halves placed; the upper half is the lower state with
        // HALF switched.
        helper.setBlock(local.above(), closed.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));

        BlockPos lower = helper.absolutePos(local);
        BlockHpApi.damage(helper.getLevel(), lower, 100, 1, BlockHpApi.DamageKind.MELEE, null);
        BlockHpApi.Snapshot lightSnapshot = BlockHpApi.snapshot(helper.getLevel(), lower).orElseThrow();
        helper.assertValueEqual(lightSnapshot.currentHp(), 400, "small-hole threshold is exactly 400/500");
        helper.assertValueEqual(lightSnapshot.stage(), DamageStage.LIGHT, "400 HP selects the small hole");

        VoxelShape lightShape = helper.getLevel().getBlockState(lower).getShape(helper.getLevel(), lower);
        // The ray runs from z+2 to z-1 through the block's middle column at 0.8 height. Null means
        // no face of the shape was hit there.
        helper.assertTrue(lightShape.clip(
                new Vec3(lower.getX() + 0.5, lower.getY() + 0.8, lower.getZ() + 2.0),
                new Vec3(lower.getX() + 0.5, lower.getY() + 0.8, lower.getZ() - 1.0),
                lower) == null,
                "a ray through the small opening must see through the door");
        // At x+0.1 the ray sits near the door's edge, where material must remain at the light
        // stage.
        helper.assertTrue(lightShape.clip(
                new Vec3(lower.getX() + 0.1, lower.getY() + 0.8, lower.getZ() + 2.0),
                new Vec3(lower.getX() + 0.1, lower.getY() + 0.8, lower.getZ() - 1.0),
                lower) != null,
                "a ray hitting remaining material must still hit the door");

        // This damages the upper half but reads the lower one. The expected 200 (400 - 200) only
        // holds if both halves share one HP pool.
        BlockHpApi.damage(helper.getLevel(), lower.above(), 200, 1, BlockHpApi.DamageKind.MELEE, null);
        BlockHpApi.Snapshot heavySnapshot = BlockHpApi.snapshot(helper.getLevel(), lower).orElseThrow();
        helper.assertValueEqual(heavySnapshot.currentHp(), 200, "large-hole threshold is exactly 200/500");
        helper.assertValueEqual(heavySnapshot.stage(), DamageStage.HEAVY, "200 HP selects the large hole");

        VoxelShape heavyShape = helper.getLevel().getBlockState(lower).getShape(helper.getLevel(), lower);
        // A large opening has to split the shape into at least two boxes around the gap, not leave
        // one full box.
        helper.assertTrue(heavyShape.toAabbs().size() >= 2,
                "the large opening must be missing geometry, not a transparent full plane");
        // A player-sized box (0.6 wide, 1.8 high) in block-local coordinates. A collide distance
        // below the requested 1.0 means movement along Z is stopped by the door.
        AABB avatarBox = new AABB(0.2, 0.0, 0.0, 0.8, 1.8, 0.7);
        helper.assertTrue(heavyShape.collide(Direction.Axis.Z, avatarBox, 1.0) < 1.0,
                "remaining side material must still prevent walking through before 0 HP");
        helper.succeed();
    }

    private static void arrowCrossesHoleAndDamagesRemainingDoor(GameTestHelper helper) {
        BlockPos local = new BlockPos(4, 2, 4);
        BlockState closed = Blocks.OAK_DOOR.defaultBlockState()
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER)
                .setValue(DoorBlock.OPEN, false)
                .setValue(DoorBlock.FACING, Direction.NORTH);
        helper.setBlock(local, closed);
        helper.setBlock(local.above(), closed.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        BlockPos lower = helper.absolutePos(local);
        BlockHpApi.damage(helper.getLevel(), lower, 100, 1, BlockHpApi.DamageKind.MELEE, null);
        helper.assertValueEqual(BlockHpApi.snapshot(helper.getLevel(), lower).orElseThrow().currentHp(), 400,
                "projectile fixture did not enter the light-hole stage");

        Zombie shooter = spawnAt(helper, EntityTypes.ZOMBIE, local.getX() + 3.0, local.getY(), local.getZ() + 3.0,
                EntitySpawnReason.EVENT);
        shooter.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
        Arrow arrow = (Arrow) (Object) helper.spawn(EntityTypes.ARROW,
                new Vec3(local.getX() + 0.5, local.getY() + 0.8, local.getZ() + 1.5));
        arrow.setOwner(shooter);
        // Speed 2.0 with zero inaccuracy along -Z. Two ticks move the arrow about 4 blocks, from
        // z+1.5 to roughly z-2.5, if nothing stops it. It must end past z-0.5, i.e. through the
        // opening.
        arrow.shoot(0.0, 0.0, -1.0, 2.0F, 0.0F);
        // Advance the arrow's real movement for two ticks.
        arrow.tick();
        arrow.tick();
        helper.assertTrue(arrow.getZ() < lower.getZ() - 0.5,
                "the real arrow did not cross the visible opening: z=" + arrow.getZ()
                        + ", velocity=" + arrow.getDeltaMovement());

        // Same shot at x+0.1, aimed at remaining material. It must stop short of z-0.25.
        Arrow missileArrow = (Arrow) (Object) helper.spawn(EntityTypes.ARROW,
                new Vec3(local.getX() + 0.1, local.getY() + 0.8, local.getZ() + 1.5));
        missileArrow.setOwner(shooter);
        missileArrow.shoot(0.0, 0.0, -1.0, 2.0F, 0.0F);
        missileArrow.tick();
        missileArrow.tick();
        helper.assertTrue(missileArrow.getZ() > lower.getZ() - 0.25,
                "the material-directed arrow passed through solid door material: z=" + missileArrow.getZ());
        // The impact event is posted directly against the lower half. Any arrow damage must push
        // the total past the 100 HP (100_000 milli-HP) already dealt.
        NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(missileArrow,
                new BlockHitResult(Vec3.atCenterOf(lower), Direction.SOUTH, lower, false)));
        BlockHpApi.Snapshot afterHit = BlockHpApi.snapshot(helper.getLevel(), lower).orElseThrow();
        helper.assertTrue(afterHit.diskRecord().damageMilliHp() > 100_000,
                "a real arrow hitting remaining material caused no assembly damage");
        helper.succeed();
    }

    private static void trapDoorDamageShapesAreRealAndRepairable(GameTestHelper helper) {
        BlockPos local = new BlockPos(10, 1, 1);
        BlockState state = Blocks.OAK_TRAPDOOR.defaultBlockState()
                .setValue(TrapDoorBlock.OPEN, false)
                .setValue(TrapDoorBlock.HALF, Half.BOTTOM)
                .setValue(TrapDoorBlock.FACING, Direction.NORTH);
        helper.setBlock(local, state);
        BlockPos pos = helper.absolutePos(local);
        BlockHpApi.damage(helper.getLevel(), pos, 100, 1, BlockHpApi.DamageKind.MELEE, null);
        helper.assertValueEqual(BlockHpApi.snapshot(helper.getLevel(), pos).orElseThrow().currentHp(), 400,
                "trapdoor small-hole threshold mismatch");
        // A closed bottom trapdoor is a thin plate near y=0. No collision box may contain its
        // centre point (0.5, 0.1, 0.5) once the small hole exists.
        VoxelShape closed = helper.getLevel().getBlockState(pos).getCollisionShape(helper.getLevel(), pos);
        helper.assertTrue(closed.toAabbs().stream().noneMatch(box -> box.contains(0.5, 0.1, 0.5)),
                "closed damaged trapdoor retained a cached full collision plate");

        // Opening the trapdoor replaces the block state. The HP record must survive that change
        // and still read 400.
        helper.getLevel().setBlock(pos, state.setValue(TrapDoorBlock.OPEN, true), Block.UPDATE_ALL);
        helper.assertValueEqual(BlockHpApi.snapshot(helper.getLevel(), pos).orElseThrow().currentHp(), 400,
                "trapdoor open state lost persistent HP");
        VoxelShape open = helper.getLevel().getBlockState(pos)
                .getShape(helper.getLevel(), pos);
        helper.assertTrue(open.toAabbs().size() >= 2,
                "open damaged trapdoor has no real model/selection aperture");
        // 10_000 is far above the missing 100 HP. After a full repair, no HP entry may remain for
        // the position.
        helper.assertTrue(BlockHpApi.repair(helper.getLevel(), pos, 10_000) > 0,
                "damaged trapdoor could not be repaired");
        helper.assertTrue(BlockHpApi.snapshot(helper.getLevel(), pos).isEmpty(),
                "fully repaired trapdoor retained sparse HP data");
        helper.succeed();
    }

    /**
     * Planks at 300 HP take 100 damage, so repair starts from 200. One plank must restore 25% of
     * 300 = 75, giving 275. It must consume one plank and one point of hammer durability, and only
     * when the repair completes.
     */
    private static void repairHammerConsumesOnlyOnCompletion(GameTestHelper helper) {
        BlockPos local = new BlockPos(1, 2, 3);
        helper.setBlock(local, Blocks.OAK_PLANKS);
        BlockPos pos = helper.absolutePos(local);
        BlockHpApi.damage(helper.getLevel(), pos, 100, 1, BlockHpApi.DamageKind.MELEE, null);
        int hpBeforeRepair = BlockHpApi.snapshot(helper.getLevel(), pos).orElseThrow().currentHp();

        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.setGameMode(GameType.SURVIVAL);
        player.setNoGravity(true);
        // The player stands about a block in front of the target at local (1, 2, 3) and looks at
        // its centre.
        player.setPos(helper.absoluteVec(new Vec3(1.5, 2.0, 2.2)));
        player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(pos));
        // Copying the rotation into the previous-tick fields makes the interpolated view match the
        // new aim at once.
        player.yRotO = player.getYRot();
        player.xRotO = player.getXRot();
        ItemStack hammer = new ItemStack(ModItems.REPAIR_HAMMER.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, hammer);
        player.getInventory().add(new ItemStack(Items.OAK_PLANKS, 2));
        int materialsBefore = countInventory(player, Items.OAK_PLANKS);
        // Post a player tick event every test tick so the repair progresses.
        helper.onEachTick(() -> NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player)));
        helper.assertTrue(BlockHpApi.canModify(player, helper.getLevel(), pos),
                "precondition: GameTest player must pass server protection checks");

        helper.assertTrue(BlockRepairService.tryStart(player, pos, InteractionHand.MAIN_HAND, hammer),
                "right-click with the carpenter hammer must start repair");
        // A true result shows a repair was active. The plank count must not change afterwards.
        helper.assertTrue(BlockRepairService.cancelForPlayer(player), "an active repair must be cancellable");
        helper.assertValueEqual(countInventory(player, Items.OAK_PLANKS), materialsBefore,
                "cancelled repair must consume no material");

        player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(pos));
        helper.assertTrue(BlockRepairService.tryStart(player, pos, InteractionHand.MAIN_HAND, hammer),
                "repair must restart after cancellation");
        // 40 ticks must be enough for one repair to finish, well inside the 120-tick default
        // limit.
        helper.runAfterDelay(40, () -> {
            helper.assertValueEqual(countInventory(player, Items.OAK_PLANKS), materialsBefore - 1,
                    "completed repair must consume exactly one matching material");
            helper.assertValueEqual(BlockHpApi.snapshot(helper.getLevel(), pos).orElseThrow().currentHp(), hpBeforeRepair + 75,
                    "one material must repair configured 25 percent of 300 wood HP");
            helper.assertValueEqual(hammer.getDamageValue(), 1, "one completed repair must cost one hammer durability");
            helper.succeed();
        });
    }

    /**
     * A right-click on a damaged door with the hammer must be cancelled and turned into a repair.
     * The door must not open.
     */
    private static void repairHammerInterceptsDoorActivation(GameTestHelper helper) {
        BlockPos local = new BlockPos(2, 2, 3);
        BlockState state = Blocks.OAK_DOOR.defaultBlockState()
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER)
                .setValue(DoorBlock.OPEN, false);
        helper.setBlock(local, state);
        helper.setBlock(local.above(), state.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        BlockPos pos = helper.absolutePos(local);
        BlockHpApi.damage(helper.getLevel(), pos, 100, 1, BlockHpApi.DamageKind.MELEE, null);
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.setGameMode(GameType.SURVIVAL);
        player.setNoGravity(true);
        player.setPos(helper.absoluteVec(new Vec3(2.5, 2.0, 2.2)));
        player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(pos));
        player.yRotO = player.getYRot();
        player.xRotO = player.getXRot();
        ItemStack hammer = new ItemStack(ModItems.REPAIR_HAMMER.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, hammer);
        player.getInventory().add(new ItemStack(Items.OAK_PLANKS));

        helper.assertTrue(BlockHpApi.snapshot(helper.getLevel(), pos).isPresent(),
                "precondition: damaged door must retain sparse HP");
        helper.assertTrue(BlockHpApi.canModify(player, helper.getLevel(), pos),
                "precondition: GameTest player must pass server protection checks");
        // This proves tryStart accepts this player, position and hammer, so a failure below comes
        // from the event path. The repair is cancelled again before the event is posted.
        helper.assertTrue(BlockRepairService.tryStart(player, pos, InteractionHand.MAIN_HAND, hammer),
                "precondition: the same player, position and hammer must start repair");
        BlockRepairService.cancelForPlayer(player);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(pos));
        player.yRotO = player.getYRot();
        player.xRotO = player.getXRot();

        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false);
        PlayerInteractEvent.RightClickBlock event =
                new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, hit);
        NeoForge.EVENT_BUS.post(event);
        // Cancelling the RightClickBlock event is what keeps the door's own activation from
        // running.
        helper.assertTrue(event.isCanceled(),
                "repair hammer must cancel the door's own activation before it can open");
        helper.assertTrue(BlockRepairService.isActive(player),
                "right-clicking a damaged door with the hammer must start repair");
        helper.assertFalse(helper.getLevel().getBlockState(pos).getValue(DoorBlock.OPEN),
                "repair right-click unexpectedly opened the door");
        BlockRepairService.cancelForPlayer(player);
        helper.succeed();
    }

    private static void copperDoorsRequireCopperForRepair(GameTestHelper helper) {
        BlockPos local = new BlockPos(4, 2, 3);
        Block copperDoor = BuiltInRegistries.BLOCK.getValue(Identifier.parse("minecraft:copper_door"));
        BlockState state = copperDoor.defaultBlockState()
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER)
                .setValue(DoorBlock.OPEN, false);
        helper.setBlock(local, state);
        helper.setBlock(local.above(), state.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        BlockPos pos = helper.absolutePos(local);
        // Copper doors take a 300 HP hit so the record exists and has a profile for the material
        // lookup.
        BlockHpApi.damage(helper.getLevel(), pos, 300, 1, BlockHpApi.DamageKind.MELEE, null);
        BlockHpApi.Snapshot snapshot = BlockHpApi.snapshot(helper.getLevel(), pos).orElseThrow();

        // The last argument is the repair percent, 25, as in the hammer test.
        RepairMaterials.Requirement requirement = RepairMaterials.forBlock(
                helper.getLevel().getBlockState(pos), snapshot.profile(), 25);
        helper.assertValueEqual(requirement.displayItem(), Items.COPPER_INGOT,
                "copper doors must display copper as their repair material");

        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.getInventory().add(new ItemStack(Items.IRON_INGOT));
        // find returns null when no inventory stack matches the requirement.
        helper.assertTrue(requirement.find(player.getInventory()) == null,
                "iron must not satisfy a copper-door repair");
        player.getInventory().add(new ItemStack(Items.COPPER_INGOT));
        helper.assertValueEqual(requirement.find(player.getInventory()).getItem(), Items.COPPER_INGOT,
                "the NeoForge common copper tag must accept a copper ingot");
        helper.succeed();
    }

    /**
     * Counts only the main inventory slots, so armour and offhand stacks are left out.
     */
    private static int countInventory(ServerPlayer player, Item item) {
        return player.getInventory().getNonEquipmentItems().stream()
                .filter(stack -> stack.is(item))
                .mapToInt(ItemStack::getCount)
                .sum();
    }

    private static void weaponRegistryAuditHasNoSilentGaps(GameTestHelper helper) {
        try {
            // The system property can redirect the audit output. Blank or unset falls back to
            // run-gametest/block-damage-audit, relative to the working directory.
            String configured = System.getProperty("dtc.weaponAuditOutput", "");
            Path output = configured.isBlank()
                    ? Path.of("run-gametest", "block-damage-audit")
                    : Path.of(configured);
            BlockDamageRegistryAudit.Summary summary = BlockDamageRegistryAudit.write(output);
            TierRegistryAudit.Summary tiers = TierRegistryAudit.write(output);
            helper.assertTrue(summary.items() > 0, "runtime weapon registry audit produced no candidates");
            // Six stack Tiers per base item, so three brawling base items give 3 × 6 = 18
            // combinations.
            helper.assertValueEqual(tiers.stackCombinations(), tiers.baseItems() * 6,
                    "every recognized base item must have exactly six stack Tiers");
            helper.assertValueEqual(tiers.brawlingBaseItems(), 3L, "three brawling base items must produce 18 stack combinations");
            // These three ids must never appear anywhere in the matrix file, in any role.
            String matrix = Files.readString(output.resolve("weapon-block-damage-matrix.json"));
            helper.assertFalse(matrix.contains("minecraft:chest_minecart"),
                    "minecart was falsely classified as an explosive mine");
            helper.assertFalse(matrix.contains("minecraft:gunpowder"),
                    "gunpowder was falsely classified as a firearm");
            helper.assertFalse(matrix.contains("minecraft:jigsaw"),
                    "jigsaw block was falsely classified as a saw");
            // Checked only when that mod is present. It must then contribute at least 10 audited
            // items.
            if (ModList.get().isLoaded("survival_instinct")) {
                helper.assertTrue(summary.survivalInstinctItems() >= 10,
                        "Survival Instinct is loaded but its weapon/tool registry was not audited");
            }
            helper.succeed();
        } catch (Exception exception) {
            helper.fail("weapon registry audit failed: " + exception);
        }
    }

    private static void register(
            RegisterGameTestsEvent event,
            Holder<TestEnvironmentDefinition<?>> environment,
            String name,
            Consumer<GameTestHelper> function
    ) {
        // Defaults: at most 120 ticks per test and 2 setup ticks.
        register(event, environment, name, function, 120, 2);
    }

    private static void register(
            RegisterGameTestsEvent event,
            Holder<TestEnvironmentDefinition<?>> environment,
            String name,
            Consumer<GameTestHelper> function,
            int maxTicks,
            int setupTicks
    ) {
        event.registerTest(id(name), directTest(function, testData(environment, maxTicks, setupTicks)));
    }

    /**
     * Kills a mob of the given type. Exactly one carcass must appear nearby, and no loose item
     * entities may exist in the test area.
     */
    private static <T extends Mob> void animalCreatesOneCarcass(GameTestHelper helper, EntityType<T> type) {
        Mob mob = spawnAt(helper, type, 1.0, 2.0, 1.0, EntitySpawnReason.EVENT);
        if (mob instanceof AgeableMob ageable) {
            // Age 0 makes the mob an adult, whatever age it spawned with.
            ageable.setAge(0);
        }
        // 1_000 damage is meant to kill the mob in a single hit.
        mob.hurtServer(helper.getLevel(), helper.getLevel().damageSources().generic(), 1_000.0F);
        // Four ticks let the death and carcass creation run before counting. The carcass search
        // uses the mob's last box grown by 4 blocks.
        helper.runAfterDelay(4, () -> {
            helper.assertValueEqual(helper.getLevel()
                        .getEntitiesOfClass(CarcassEntity.class, mob.getBoundingBox().inflate(4.0))
                        .size(), 1, type + " must create exactly one carcass");
            helper.assertValueEqual(helper.getEntities(EntityTypes.ITEM).size(), 0,
                    "captured animal loot must not also exist as item entities");
            helper.succeed();
        });
    }

}
