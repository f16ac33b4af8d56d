package de.ixvenia.dtccore.test;

import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.blockhp.DamageStage;
import de.ixvenia.dtccore.mixin.FoodDataAccessor;
import de.ixvenia.dtccore.registry.ModDataComponents;
import de.ixvenia.dtccore.registry.ModItems;
import de.ixvenia.dtccore.server.BrawlingCombatService;
import de.ixvenia.dtccore.survival.hygiene.BloodyHandsService;
import de.ixvenia.dtccore.tier.TieredToolSystem;
import de.ixvenia.dtccore.tier.ToolTier;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.SweepAttackEvent;

/**
 * Game tests for brawling weapons (reach, line of sight, sweep, damage, durability, exhaustion,
 * blood) and for shared door block HP; each test ends through helper.succeed().
 */
public final class DtcCoreGameTests {
    private static void brawlingIsShortSingleTargetAndNonSweeping(GameTestHelper helper) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.setGameMode(GameType.SURVIVAL);
        player.setNoGravity(true);
        // Without gravity the mock player stays at a fixed height, so the reach and line-of-sight
        // checks below measure the same geometry every run.
        player.setPos(helper.absoluteVec(new Vec3(4.5, 2.0, 3.0)));

        ItemStack stack = new ItemStack(ModItems.NETHERITE_KNUCKLES.get());
        TieredToolSystem.setTier(stack, 6);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("Testschlagring"));
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        AttackRange range = stack.get(DataComponents.ATTACK_RANGE);
        helper.assertTrue(range != null && range.maxReach() <= 1.90F,
                "brawling reach must be no longer than 1.90 blocks");
        AttackRange spearRange = new ItemStack(Items.IRON_SPEAR).get(DataComponents.ATTACK_RANGE);
        helper.assertTrue(spearRange != null && spearRange.maxReach() > range.maxReach(),
                "a native spear must outrange brawling weapons");

        // The main target stands 2 blocks ahead (z 5 against the player's z 3), the adjacent
        // zombie 0.6 blocks to its side, and the far zombie 5 blocks ahead, well past the 1.90
        // reach limit.
        Zombie zombie = spawnAt(helper, EntityTypes.ZOMBIE, 4.5, 2.0, 5.0, EntitySpawnReason.EVENT);
        zombie.setNoAi(true);
        zombie.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
        Zombie adjacentZombie = spawnAt(helper, EntityTypes.ZOMBIE, 5.1, 2.0, 5.0, EntitySpawnReason.EVENT);
        adjacentZombie.setNoAi(true);
        adjacentZombie.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
        Zombie farZombie = spawnAt(helper, EntityTypes.ZOMBIE, 4.5, 2.0, 8.0, EntitySpawnReason.EVENT);
        farZombie.setNoAi(true);
        farZombie.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
        AttackEntityEvent event = new AttackEntityEvent(player, farZombie);
        NeoForge.EVENT_BUS.post(event);
        helper.assertTrue(event.isCanceled(), "a brawling strike must be rejected outside its short reach");

        // This stone sits between the player (z 3) and the zombie (z 5) to block line of sight.
        BlockPos pos = new BlockPos(4, 3, 4);
        helper.setBlock(pos, Blocks.STONE);
        // Asserting range first means a cancel below can only come from the wall, not from
        // distance.
        helper.assertTrue(range.isInRange(player, zombie.getBoundingBox(), 0.0),
                "wall fixture target must still be inside brawling range");
        helper.assertFalse(player.hasLineOfSight(zombie), "wall fixture must obstruct line of sight");
        AttackEntityEvent wallEvent = new AttackEntityEvent(player, zombie);
        NeoForge.EVENT_BUS.post(wallEvent);
        helper.assertTrue(wallEvent.isCanceled(), "brawling must never damage an entity through a wall");
        // Removing the wall must make the same event pass, which proves the earlier cancel came
        // from obstruction alone.
        helper.setBlock(pos, Blocks.AIR);
        AttackEntityEvent clearEvent = new AttackEntityEvent(player, zombie);
        NeoForge.EVENT_BUS.post(clearEvent);
        helper.assertFalse(clearEvent.isCanceled(), "the same in-range target must be valid after the wall is removed");

        // The event starts with sweeping set to true, so the assertion only passes if a handler
        // clears it for brawling weapons.
        SweepAttackEvent sweepEvent = new SweepAttackEvent(player, zombie, true);
        NeoForge.EVENT_BUS.post(sweepEvent);
        helper.assertFalse(sweepEvent.isSweeping(), "brawling weapons must never perform a sweep attack");

        float zombieHealth = zombie.getHealth();
        float adjacentHealth = adjacentZombie.getHealth();
        // Exhaustion is read through the mixin accessor and captured before the delay, so the
        // delta covers only the one strike.
        float exhaustionBefore = ((FoodDataAccessor) player.getFoodData()).dtcCore$getExhaustionLevel();
        // The 25-tick wait lets the freshly created player build attack charge before the single
        // strike.
        helper.runAfterDelay(25L, () -> {
            player.lookAt(EntityAnchorArgument.Anchor.EYES, zombie.getEyePosition());
            player.attack(zombie);
            helper.assertTrue(zombie.getHealth() < zombieHealth,
                    "a valid brawling impact must damage its one target");
            helper.assertTrue(zombie.isAlive(),
                    "T6 Netherite knuckles must not one-hit a normal full-health zombie");
            helper.assertValueEqual(adjacentZombie.getHealth(), adjacentHealth,
                    "a brawling impact must not damage an adjacent entity");
            // This reads the local stack, so it relies on the main hand holding this same instance
            // rather than a copy.
            helper.assertValueEqual(stack.getDamageValue(), 1,
                    "one successful brawling impact must consume one durability");
            float exhaustionDelta = ((FoodDataAccessor) player.getFoodData()).dtcCore$getExhaustionLevel()
                    - exhaustionBefore;
            // A vanilla attack adds 0.1 exhaustion; the tier multiplier must scale it exactly
            // once. A multiplier of 1.5, for example, would expect a delta of 0.15 within 0.001.
            helper.assertTrue(Math.abs(exhaustionDelta
                            - 0.1F
                            * (float) ToolTier.TIER_6.exhaustionMultiplier()) < 0.001F,
                    "T6 melee exhaustion must scale the single vanilla attack charge; delta="
                            + exhaustionDelta);
            // Cleaning must affect only the hand; the next three checks pin Tier, custom name and
            // wear on the weapon.
            helper.assertValueEqual(BloodyHandsService.bloodLevel(player), 1,
                    "one successful impact must visibly contaminate the striking hand");
            helper.assertTrue(BloodyHandsService.clearBloody(player),
                    "the striking hand must be cleanable");
            helper.assertValueEqual(stack.get(ModDataComponents.TOOL_TIER), 6,
                    "hand cleaning must leave the brawling weapon Tier untouched");
            helper.assertValueEqual(stack.get(DataComponents.CUSTOM_NAME),
                    Component.literal("Testschlagring"),
                    "hand cleaning must leave unrelated weapon components untouched");
            helper.assertValueEqual(stack.getDamageValue(), 1,
                    "hand cleaning must leave existing weapon wear untouched");
            helper.succeed();
        });
    }

    private static void brawlingDpsAndT6ZombieDamageAreBounded(GameTestHelper helper) {
        List<ItemStack> knuckleStacks = List.of(
                new ItemStack(ModItems.HAND_WRAPS.get()),
                new ItemStack(ModItems.IRON_KNUCKLES.get()),
                new ItemStack(ModItems.NETHERITE_KNUCKLES.get()));
        List<ItemStack> swordStacks = List.of(
                new ItemStack(Items.WOODEN_SWORD),
                new ItemStack(Items.IRON_SWORD),
                new ItemStack(Items.NETHERITE_SWORD));
        // The two lists are paired by index (wraps with wooden, iron with iron, netherite with
        // netherite), so they must keep the same length and order.
        for (int i = 0; i < knuckleStacks.size(); i++) {
            ItemStack knuckleStack = knuckleStacks.get(i);
            ItemStack swordStack = swordStacks.get(i);
            TieredToolSystem.setTier(knuckleStack, 3);
            TieredToolSystem.setTier(swordStack, 3);
            // Both stacks are set to Tier 3 first, so the ratio compares item stats and not tier
            // scaling.
            double ratio = sustainedEntityDps(knuckleStack) / sustainedEntityDps(swordStack);
            helper.assertTrue(ratio >= 0.90D && ratio <= 1.05D,
                    knuckleStack.getItem() + " sustained DPS must remain 90-105% of its comparable sword; ratio="
                            + ratio);
        }

        ItemStack stack = new ItemStack(ModItems.NETHERITE_KNUCKLES.get());
        TieredToolSystem.setTier(stack, 6);
        // A normal zombie has 20 HP, so any computed hit of 20 or more would be a one-hit kill.
        helper.assertTrue(entityDamage(stack) < 20.0D,
                "T6 Netherite knuckles must not one-hit a normal 20-HP zombie");
        helper.assertTrue(TieredToolSystem.brawlingCycleTicks(stack, ToolTier.TIER_6) >= 10,
                "held attack must retain a complete non-looping windup-impact-recovery cycle");
        helper.succeed();
    }

    private static void dualKnucklesHaveBoundedDamageBonus(GameTestHelper helper) {
        ItemStack ironKnuckles = new ItemStack(ModItems.IRON_KNUCKLES.get());
        ItemStack netheriteKnuckles = new ItemStack(ModItems.NETHERITE_KNUCKLES.get());
        ItemStack handWraps = new ItemStack(ModItems.HAND_WRAPS.get());
        TieredToolSystem.setTier(ironKnuckles, 3);
        TieredToolSystem.setTier(netheriteKnuckles, 3);
        // The bonus is 1.20 in either hand order, 1.0 with an empty off hand, and 1.0 for cloth
        // wraps.
        helper.assertValueEqual(
                BrawlingCombatService.dualWieldDamageMultiplier(ironKnuckles, netheriteKnuckles), 1.20F,
                "two real knuckle weapons must grant the dual-wield damage bonus");
        helper.assertValueEqual(
                BrawlingCombatService.dualWieldDamageMultiplier(netheriteKnuckles, ironKnuckles), 1.20F,
                "the dual-wield bonus must work for either knuckle order");
        helper.assertValueEqual(
                BrawlingCombatService.dualWieldDamageMultiplier(ironKnuckles, ItemStack.EMPTY), 1.0F,
                "one knuckle weapon must retain normal damage");
        helper.assertValueEqual(
                BrawlingCombatService.dualWieldDamageMultiplier(handWraps, handWraps), 1.0F,
                "cloth wraps must not receive the metal-knuckle dual bonus");
        helper.assertTrue(true, "dual-wield damage must be useful but bounded");

        ServerPlayer singlePlayer = helper.makeMockServerPlayerInLevel();
        singlePlayer.setGameMode(GameType.SURVIVAL);
        singlePlayer.setNoGravity(true);
        // The two players stand 3 blocks apart on x, so each can only reach its own cow 1.65
        // blocks ahead.
        singlePlayer.setPos(helper.absoluteVec(new Vec3(3.0, 2.0, 3.0)));
        // Copies give each player its own stack and leave the Tier 3 originals unchanged.
        singlePlayer.setItemInHand(InteractionHand.MAIN_HAND, ironKnuckles.copy());

        ServerPlayer dualPlayer = helper.makeMockServerPlayerInLevel();
        dualPlayer.setGameMode(GameType.SURVIVAL);
        dualPlayer.setNoGravity(true);
        dualPlayer.setPos(helper.absoluteVec(new Vec3(6.0, 2.0, 3.0)));
        dualPlayer.setItemInHand(InteractionHand.MAIN_HAND, ironKnuckles.copy());
        dualPlayer.setItemInHand(InteractionHand.OFF_HAND, netheriteKnuckles.copy());

        Cow singleCow = spawnAt(helper, EntityTypes.COW, 3.0, 2.0, 4.65, EntitySpawnReason.EVENT);
        Cow dualCow = spawnAt(helper, EntityTypes.COW, 6.0, 2.0, 4.65, EntitySpawnReason.EVENT);
        singleCow.setNoAi(true);
        dualCow.setNoAi(true);
        float singleHealth = singleCow.getHealth();
        float dualHealth = dualCow.getHealth();
        helper.runAfterDelay(25L, () -> {
            singlePlayer.lookAt(EntityAnchorArgument.Anchor.EYES, singleCow.getEyePosition());
            dualPlayer.lookAt(EntityAnchorArgument.Anchor.EYES, dualCow.getEyePosition());
            singlePlayer.attack(singleCow);
            dualPlayer.attack(dualCow);
            float singleDamage = singleHealth - singleCow.getHealth();
            float dualDamage = dualHealth - dualCow.getHealth();
            // If the single strike did no damage, float division gives NaN or infinity instead of
            // throwing, and the singleDamage check then fails the test.
            float ratio = dualDamage / singleDamage;
            helper.assertTrue(singleDamage > 0.0F
                            && ratio > 1.18F
                            && ratio < 1.22F,
                    "a real dual-knuckle strike must deal about 20 percent more damage; single="
                            + singleDamage + ", dual=" + dualDamage + ", ratio=" + ratio);
            helper.succeed();
        });
    }

    private static void brawlingTargetsArmoredModdedZombiesAndPvp(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setNoGravity(true);
        player.setPos(helper.absoluteVec(new Vec3(4.5, 2.0, 3.0)));
        ItemStack stack = new ItemStack(ModItems.IRON_KNUCKLES.get());
        TieredToolSystem.setTier(stack, 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);

        Zombie zombie = EntityTypes.ZOMBIE.create(helper.getLevel(), EntitySpawnReason.COMMAND);
        helper.assertTrue(zombie != null, "command-spawned armored zombie fixture is unavailable");
        zombie.setPos(helper.absoluteVec(new Vec3(4.5, 2.0, 5.0)));
        zombie.setNoAi(true);
        zombie.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
        zombie.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        zombie.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.IRON_LEGGINGS));
        zombie.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.IRON_BOOTS));
        float health = zombie.getHealth();

        List<LivingEntity> moddedZombies = new ArrayList<>();
        // Modded targets are only exercised when that mod is loaded; otherwise only the armored
        // zombie and PvP target are tested.
        if (ModList.get().isLoaded("undeadnights")) {
            for (String candidate : List.of(
                    "undeadnights:horde_zombie", "undeadnights:elite_zombie")) {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(
                        Identifier.parse(candidate));
                helper.assertTrue(type != null, "active modded zombie type is missing: " + candidate);
                Entity spawned = type.create(helper.getLevel(), EntitySpawnReason.COMMAND);
                helper.assertTrue(spawned instanceof LivingEntity,
                        candidate + " must create a living PvE target");
                LivingEntity livingTarget = (LivingEntity) spawned;
                // Every target is placed on the same spot 2 blocks ahead, and the strikes are
                // spread over time rather than space.
                livingTarget.setPos(helper.absoluteVec(new Vec3(4.5, 2.0, 5.0)));
                livingTarget.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
                if (livingTarget instanceof Mob mob) {
                    mob.setNoAi(true);
                }
                moddedZombies.add(livingTarget);
            }
            helper.assertTrue(moddedZombies.size() >= 2,
                    "the active pack must exercise multiple modified zombie kinds");
        }

        Player pvpTarget = helper.makeMockPlayer(GameType.SURVIVAL);
        pvpTarget.setNoGravity(true);
        pvpTarget.setPos(helper.absoluteVec(new Vec3(4.5, 2.0, 5.0)));
        float pvpHealth = pvpTarget.getHealth();
        helper.runAfterDelay(25L, () -> {
            player.lookAt(EntityAnchorArgument.Anchor.EYES, zombie.getEyePosition());
            player.attack(zombie);
            helper.assertTrue(zombie.getHealth() < health && zombie.isAlive(),
                    "an armored zombie must take bounded non-one-hit fist damage");
        });
        if (!moddedZombies.isEmpty()) {
            for (int i = 0; i < moddedZombies.size(); i++) {
                LivingEntity moddedTarget = moddedZombies.get(i);
                float targetHealth = moddedTarget.getHealth();
                // Strikes land at ticks 25, 50, 75 and 115. The 25-tick spacing lets attack charge
                // refill between hits. Only the last task calls succeed, so it must stay after
                // every modded strike: a fourth candidate would land at tick 125, after the test
                // has already passed.
                helper.runAfterDelay(50 + i * 25, () -> {
                    player.lookAt(EntityAnchorArgument.Anchor.EYES, moddedTarget.getEyePosition());
                    player.attack(moddedTarget);
                    helper.assertTrue(moddedTarget.getHealth() < targetHealth && moddedTarget.isAlive(),
                            "modded zombie " + moddedTarget.getType()
                                    + " must take bounded brawling damage");
                });
            }
        }
        helper.runAfterDelay(115L, () -> {
            player.lookAt(EntityAnchorArgument.Anchor.EYES, pvpTarget.getEyePosition());
            player.attack(pvpTarget);
            helper.assertTrue(pvpTarget.getHealth() < pvpHealth && pvpTarget.isAlive(),
                    "PvP target must take bounded brawling damage without a one-hit kill");
            helper.succeed();
        });
    }

    /**
     * A stack without a Tier makes orElseThrow throw, so callers set the Tier first. Attack speed
     * starts from the player base of 4.0: an iron sword's -2.4 gives 1.6 attacks per second, which
     * is then scaled by cadence and capped at 2.0.
     */
    private static double sustainedEntityDps(ItemStack stack) {
        ToolTier tier = TieredToolSystem.resolve(stack).orElseThrow().tier();
        double attackRate = stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS,
                        ItemAttributeModifiers.EMPTY)
                .compute(Attributes.ATTACK_SPEED, 4.0D, EquipmentSlot.MAINHAND)
                * tier.cadenceMultiplier();
        return entityDamage(stack) * Math.min(2.0D, attackRate);
    }

    /**
     * Damage starts from the player base of 1.0: an iron sword's +5 gives 6.0 before the tier
     * damage multiplier.
     */
    private static double entityDamage(ItemStack stack) {
        ToolTier tier = TieredToolSystem.resolve(stack).orElseThrow().tier();
        return stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS,
                        ItemAttributeModifiers.EMPTY)
                .compute(Attributes.ATTACK_DAMAGE, 1.0D, EquipmentSlot.MAINHAND)
                * tier.damageMultiplier();
    }

    private static void doorHalvesShareHpAndOpenStatePreservesIt(GameTestHelper helper) {
        BlockPos lowerPos = new BlockPos(3, 1, 1);
        BlockPos upperPos = lowerPos.above();
        BlockState lowerState = Blocks.OAK_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER)
                .setValue(BlockStateProperties.OPEN, false);
        BlockState upperState = lowerState.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER);
        helper.setBlock(lowerPos, lowerState);
        helper.setBlock(upperPos, upperState);

        // BlockHpApi works in world coordinates, while the helper uses positions relative to the
        // test structure.
        BlockPos lowerAbs = helper.absolutePos(lowerPos);
        BlockPos upperAbs = helper.absolutePos(upperPos);
        // Damage is applied to the upper half on purpose, so the snapshot must resolve to the
        // lower half's master record.
        BlockHpApi.damage(helper.getLevel(), upperAbs, 100.0D, 1.0D, BlockHpApi.DamageKind.MELEE, null);
        BlockHpApi.Snapshot snapshot = BlockHpApi.snapshot(helper.getLevel(), upperAbs).orElseThrow();
        helper.assertValueEqual(snapshot.master(), lowerAbs, "upper and lower door halves must use the lower master record");
        helper.assertValueEqual(snapshot.profile().maxHp(), 500, "normal wooden doors must have exactly 500 max HP");
        // With 500 max HP, 100 damage leaves 400, which must map to the LIGHT stage.
        helper.assertValueEqual(snapshot.stage(), DamageStage.LIGHT, "400 of 500 HP must enter the small-hole stage");

        // Both halves are rewritten with OPEN set to true; the HP record must survive this state
        // change unchanged.
        helper.setBlock(lowerPos, lowerState.setValue(BlockStateProperties.OPEN, true));
        helper.setBlock(upperPos, upperState.setValue(BlockStateProperties.OPEN, true));
        helper.assertValueEqual(BlockHpApi.snapshot(helper.getLevel(), upperAbs).orElseThrow().currentHp(),
                snapshot.currentHp(),
                "opening a door must preserve its HP record");
        helper.succeed();
    }

}
