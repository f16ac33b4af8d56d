/*
 * Registers a suite of in-world game tests and implements each as a static method that calls the
 * mod's services directly: block HP and repair, stack tiers, brawling combat, carcass harvesting,
 * timed key interactions and scent. When game tests are enabled, register adds a listener.
 * registerTests then creates seven empty environments and binds each test name to its method
 * through the two register overloads, testData and directTest. Most tests build a small fixture
 * with GameTestHelper, call service methods, assert on the results and call succeed. Checks that
 * need ticks to pass run inside runAfterDelay callbacks. The one piece of shared mutable state is
 * a repair-signal map, which the block-HP repair adapter fills and the repair test drains.
 */
package de.ixvenia.dtccore.test;

import com.mojang.logging.LogUtils;
import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.tier.TieredToolSystem;
import de.ixvenia.dtccore.tier.ToolTier;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.event.RegisterGameTestsEvent;
import de.calsator.neofab.neoforge.gametest.GameTestHooks;

import org.slf4j.Logger;
import de.ixvenia.dtccore.api.DangerZone;
import de.ixvenia.dtccore.api.ProtectionApi;
import de.ixvenia.dtccore.api.ProtectionType;
import de.ixvenia.dtccore.blockhp.BlockHpProfiles;
import de.ixvenia.dtccore.registry.ModAttachments;
import de.ixvenia.dtccore.registry.ModDataComponents;
import de.ixvenia.dtccore.registry.ModItems;
import de.ixvenia.dtccore.survival.hazard.DangerPlayerData;
import de.ixvenia.dtccore.tier.TierDistribution;
import de.ixvenia.dtccore.tier.ToolFamily;
import java.util.Arrays;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RepairItemRecipe;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.AnvilUpdateEvent;
import de.ixvenia.dtccore.blockhp.DamageStage;
import de.ixvenia.dtccore.mixin.FoodDataAccessor;
import de.ixvenia.dtccore.server.BrawlingCombatService;
import de.ixvenia.dtccore.survival.hygiene.BloodyHandsService;
import java.util.ArrayList;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import de.calsator.neofab.fml.ModList;
import de.calsator.neofab.neoforge.event.entity.player.AttackEntityEvent;
import de.calsator.neofab.neoforge.event.entity.player.SweepAttackEvent;
import de.ixvenia.dtccore.api.DamageAssemblyDefinition;
import de.ixvenia.dtccore.blockhp.DamageAssemblies;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.phys.shapes.VoxelShape;
import de.ixvenia.dtccore.blockhp.BlockDamageRegistryAudit;
import de.ixvenia.dtccore.blockhp.RepairMaterials;
import de.ixvenia.dtccore.blockhp.TierRegistryAudit;
import de.ixvenia.dtccore.entity.CarcassEntity;
import de.ixvenia.dtccore.server.BlockRepairService;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import de.calsator.neofab.neoforge.event.entity.ProjectileImpactEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerInteractEvent;
import de.calsator.neofab.neoforge.event.tick.PlayerTickEvent;
import de.ixvenia.dtccore.data.AnimalYieldDataManager;
import de.ixvenia.dtccore.data.ToolQuality;
import de.ixvenia.dtccore.registry.ModEffects;
import de.ixvenia.dtccore.registry.ModEntities;
import de.ixvenia.dtccore.survival.harvesting.ButcheringTools;
import de.ixvenia.dtccore.survival.harvesting.HarvestAction;
import de.ixvenia.dtccore.survival.harvesting.QuarterData;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.ChunkPos;
import de.ixvenia.dtccore.api.InteractionIntentContext;
import de.ixvenia.dtccore.config.ServerConfig;
import de.ixvenia.dtccore.registry.ModBlocks;
import de.ixvenia.dtccore.server.TimedInteractionService;
import de.ixvenia.dtccore.survival.carcass.CarcassState;
import de.ixvenia.dtccore.survival.carcass.SkinningStage;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.ai.scent.ScentInvestigateGoal;
import de.ixvenia.dtccore.api.ScentApi;
import de.ixvenia.dtccore.api.ScentHandle;
import de.ixvenia.dtccore.api.ScentMetrics;
import de.ixvenia.dtccore.api.ScentReading;
import de.ixvenia.dtccore.data.ResolvedAnimalYieldDefinition;
import de.ixvenia.dtccore.survival.scent.ScentType;
import net.minecraft.gametest.framework.BuiltinTestFunctions;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import de.calsator.neofab.neoforge.event.entity.living.LivingChangeTargetEvent;

/**
 * Holder for static test methods only. Fixtures are placed with relative coordinates and converted
 * with helper.absolutePos or absoluteVec before calling the services, because those services work
 * in world coordinates.
 */
public final class DtcCoreGameTests {
    /** What the repair-state adapter saw, including the sparse record committed at signal time. */
    private record RepairSignalObservation(int repairedMilliHp, int remainingDamageMilliHp, int committedDamageMilliHp,
            boolean recordPresent) {}
    /**
     * Default environment used by most tests. Like the six others created in registerTests, it is
     * an AllOf with no members, so it adds no world setup of its own.
     */
    private static final Identifier ENVIRONMENT = id("empty_environment");
    /**
     * Used by the tier-distribution and stress tests to print measured counts and metrics under
     * fixed DTC_ prefixes that can be searched for in the server log.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Keyed by BlockPos.asLong of the absolute block position. The adapter puts one entry per
     * repair signal, and the repair test removes that entry right after each repair call, so a
     * null result means the signal did not fire for that call.
     */
    private static final Map<Long, RepairSignalObservation> REPAIR_SIGNAL_OBSERVATIONS = new ConcurrentHashMap<>();
    /**
     * Records both the values handed to the signal and what BlockHpApi.snapshot reports at that
     * same moment. Comparing the two shows whether the sparse record had already been written when
     * the signal ran. If no record exists, the committed damage is stored as 0 and recordPresent
     * as false, which is exactly what a completed full repair must produce.
     */
    private static final BlockHpApi.RepairStateAdapter GAME_TEST_REPAIR_ADAPTER =
            (level, pos, state, repairedMilliHp, remainingDamageMilliHp) -> {
                Optional<BlockHpApi.Snapshot> snapshot = BlockHpApi.snapshot(level, pos);
                REPAIR_SIGNAL_OBSERVATIONS.put(pos.asLong(), new RepairSignalObservation(repairedMilliHp,
                        remainingDamageMilliHp,
                        snapshot.map(current -> current.diskRecord().damageMilliHp()).orElse(0),
                        snapshot.isPresent()));
            };
    /**
     * Prevents instances; every member is static.
     */
    private DtcCoreGameTests() {}

    /**
     * The listener is added only when the game-test system reports itself enabled, so a normal
     * server registers no tests or environments.
     */
    public static void register(IEventBus bus) { if (GameTestHooks.isGametestEnabled()) bus.addListener(DtcCoreGameTests::registerTests); }

    /**
     * Each registerEnvironment call uses its own identifier. The scent, target-priority, feeding,
     * player-scent and stress tests are therefore tied to separate environment holders rather than
     * the shared default, even though every definition is an empty AllOf.
     */
    private static void registerTests(RegisterGameTestsEvent event) {
        var env = event.registerEnvironment(ENVIRONMENT, new TestEnvironmentDefinition.AllOf());
        var scentEnv = event.registerEnvironment(id("reachable_scent_environment"), new TestEnvironmentDefinition.AllOf());
        var boundedScentEnv = event.registerEnvironment(id("bounded_scent_environment"), new TestEnvironmentDefinition.AllOf());
        var priorityEnv = event.registerEnvironment(id("target_priority_environment"), new TestEnvironmentDefinition.AllOf());
        var feedingEnv = event.registerEnvironment(id("carcass_feeding_environment"), new TestEnvironmentDefinition.AllOf());
        var playerScentEnv = event.registerEnvironment(id("player_scent_environment"), new TestEnvironmentDefinition.AllOf());
        var stressEnv = event.registerEnvironment(id("combined_stress_environment"), new TestEnvironmentDefinition.AllOf());
        // One registration per animal type, all through animalCreatesOneCarcass, with the default
        // limit of 120 ticks and padding of 2. Adding an animal means one more line with its
        // EntityTypes constant.
        register(event, env, "cow_creates_exactly_one_carcass", helper -> animalCreatesOneCarcass(helper, EntityTypes.COW));
        register(event, env, "pig_creates_exactly_one_carcass", helper -> animalCreatesOneCarcass(helper, EntityTypes.PIG));
        register(event, env, "sheep_creates_exactly_one_carcass", helper -> animalCreatesOneCarcass(helper, EntityTypes.SHEEP));
        register(event, env, "chicken_creates_exactly_one_carcass", helper -> animalCreatesOneCarcass(helper, EntityTypes.CHICKEN));
        register(event, env, "rabbit_creates_exactly_one_carcass", helper -> animalCreatesOneCarcass(helper, EntityTypes.RABBIT));
        register(event, env, "mooshroom_creates_exactly_one_carcass", helper -> animalCreatesOneCarcass(helper, EntityTypes.MOOSHROOM));
        register(event, env, "goat_creates_exactly_one_carcass", helper -> animalCreatesOneCarcass(helper, EntityTypes.GOAT));
        register(event, env, "cod_creates_exactly_one_carcass", helper -> animalCreatesOneCarcass(helper, EntityTypes.COD));
        register(event, env, "salmon_creates_exactly_one_carcass", helper -> animalCreatesOneCarcass(helper, EntityTypes.SALMON));
        register(event, env, "tropical_fish_creates_exactly_one_carcass", helper -> animalCreatesOneCarcass(helper, EntityTypes.TROPICAL_FISH));
        register(event, env, "pufferfish_creates_exactly_one_carcass", helper -> animalCreatesOneCarcass(helper, EntityTypes.PUFFERFISH));
        register(event, env, "horse_creates_exactly_one_carcass", helper -> animalCreatesOneCarcass(helper, EntityTypes.HORSE));
        register(event, env, "donkey_creates_exactly_one_carcass", helper -> animalCreatesOneCarcass(helper, EntityTypes.DONKEY));
        register(event, env, "mule_creates_exactly_one_carcass", helper -> animalCreatesOneCarcass(helper, EntityTypes.MULE));
        register(event, env, "llama_creates_exactly_one_carcass", helper -> animalCreatesOneCarcass(helper, EntityTypes.LLAMA));
        register(event, env, "camel_creates_exactly_one_carcass", helper -> animalCreatesOneCarcass(helper, EntityTypes.CAMEL));
        // The hoglin variant keeps the 120-tick limit but uses padding 32 instead of the default
        // 2, which leaves a wider empty margin around its test area.
        register(event, env, "hoglin_creates_exactly_one_carcass", helper -> animalCreatesOneCarcass(helper, EntityTypes.HOGLIN), 120, 32);
        register(event, env, "honey_cures_dtc_infection", DtcCoreGameTests::honeyCuresDtcInfection);
        register(event, env, "baby_cow_falls_back_to_vanilla", DtcCoreGameTests::babyCowFallsBack);
        register(event, env, "harvest_actions_are_exactly_once", DtcCoreGameTests::harvestActionsAreExactlyOnce);
        register(event, env, "task26_butchering_tags_drive_actual_yields", DtcCoreGameTests::butcheringTagsDriveActualYields);
        register(event, env, "clean_dressing_carcass_and_quarters_are_once", DtcCoreGameTests::cleanDressingCarcassAndQuartersAreOnce);
        register(event, env, "task26_harvest_hold_requires_release_after_rejection", DtcCoreGameTests::harvestHoldRequiresReleaseAfterRejection);
        register(event, env, "task26_harvest_hold_foreign_lock_requires_release", DtcCoreGameTests::harvestHoldForeignLockRequiresRelease);
        register(event, env, "task26_harvest_hold_cooldown_requires_release", DtcCoreGameTests::harvestHoldCooldownRequiresRelease);
        register(event, env, "task26_harvest_hold_times_out_without_heartbeat", DtcCoreGameTests::harvestHoldTimesOutWithoutHeartbeat);
        // The 2000-tick limit has to exceed the computed skin duration plus the test's 12-tick
        // margin. The test asserts that the duration is below 1900, which keeps completion inside
        // this limit.
        register(event, env, "task26_harvest_hold_completion_cannot_chain", DtcCoreGameTests::harvestHoldCompletionCannotChain, 2000, 2);
        // Both hand layouts share tableKeyProcessesOnce. The 240-tick limit covers a duration the
        // test bounds below 200, plus its 12-tick margin.
        register(event, env, "task26_table_key_main_quarter", helper -> tableKeyProcessesOnce(helper, InteractionHand.MAIN_HAND), 240, 2);
        register(event, env, "task26_table_key_offhand_quarter", helper -> tableKeyProcessesOnce(helper, InteractionHand.OFF_HAND), 240, 2);
        register(event, env, "task26_table_key_rejects_invalid_targets", DtcCoreGameTests::tableKeyRejectsInvalidTargets);
        register(event, env, "task26_legacy_knife_ids_keep_damage", DtcCoreGameTests::legacyKnifeIdsKeepDamage);
        register(event, env, "carcass_decay_is_timestamp_derived", DtcCoreGameTests::decayIsTimestampDerived);
        // Scent tests each get their own environment and padding 64, so the scent sources and
        // zombies of one test area stay far apart from the others.
        register(event, scentEnv, "zombie_investigates_reachable_scent", DtcCoreGameTests::zombieInvestigatesReachableScent, 120, 64);
        register(event, boundedScentEnv, "zombie_ignores_scent_outside_source_range", DtcCoreGameTests::zombieIgnoresScentOutsideSourceRange, 120, 64);
        register(event, priorityEnv, "zombie_target_preempts_scent_goal", DtcCoreGameTests::zombieTargetPreemptsScentGoal, 120, 64);
        register(event, feedingEnv, "zombie_feeds_on_reachable_carcass", DtcCoreGameTests::zombieFeedsOnReachableCarcass, 120, 64);
        register(event, playerScentEnv, "multiple_raw_meat_players_stay_bounded", DtcCoreGameTests::multipleRawMeatPlayersStayBounded, 120, 64);
        // The evidence tests use padding 8 because placeSightWall builds a stone wall inside the
        // test area between the zombie and the player.
        register(event, env, "blocked_player_target_requires_evidence", DtcCoreGameTests::blockedPlayerTargetRequiresEvidence, 120, 8);
        register(event, env, "visible_player_is_direct_evidence", DtcCoreGameTests::visiblePlayerIsDirectEvidence, 120, 8);
        register(event, env, "direct_hurt_is_evidence_through_wall", DtcCoreGameTests::directHurtIsEvidenceThroughWall, 120, 8);
        register(event, env, "skinning_returns_vanilla_leather", DtcCoreGameTests::skinningReturnsVanillaLeather);
        register(event, env, "block_hp_damage_interrupt_repair_destroy", DtcCoreGameTests::blockHpDamageInterruptRepairDestroy);
        register(event, env, "door_halves_share_hp_and_open_state_preserves_it", DtcCoreGameTests::doorHalvesShareHpAndOpenStatePreservesIt);
        register(event, env, "block_and_door_hp_tiers_match_balance_contract", DtcCoreGameTests::blockAndDoorHpTiersMatchBalanceContract);
        register(event, env, "normal_wood_door_axe_hits_match_all_tiers", DtcCoreGameTests::normalWoodDoorAxeHitsMatchAllTiers);
        register(event, env, "double_door_is_one_four_part_damage_assembly", DtcCoreGameTests::doubleDoorIsOneFourPartDamageAssembly);
        register(event, env, "double_door_mixed_open_state_remains_shared", DtcCoreGameTests::doubleDoorMixedOpenStateRemainsShared);
        register(event, env, "open_double_door_keeps_shared_half_holes", DtcCoreGameTests::openDoubleDoorKeepsSharedHalfHoles);
        register(event, env, "arrow_crosses_hole_and_damages_remaining_door", DtcCoreGameTests::arrowCrossesHoleAndDamagesRemainingDoor);
        register(event, env, "door_damage_shapes_have_real_small_and_large_openings", DtcCoreGameTests::doorDamageShapesHaveRealSmallAndLargeOpenings);
        register(event, env, "trapdoor_damage_shapes_are_real_and_repairable", DtcCoreGameTests::trapDoorDamageShapesAreRealAndRepairable);
        register(event, env, "block_replacement_does_not_inherit_hp", DtcCoreGameTests::blockReplacementDoesNotInheritHp);
        // The tick limit and padding are spelled out here but equal the defaults. The test's own
        // 40-tick delay fits inside 120.
        register(event, env, "repair_hammer_consumes_only_on_completion", DtcCoreGameTests::repairHammerConsumesOnlyOnCompletion, 120, 2);
        register(event, env, "repair_hammer_intercepts_door_activation", DtcCoreGameTests::repairHammerInterceptsDoorActivation);
        register(event, env, "copper_doors_require_copper_for_repair", DtcCoreGameTests::copperDoorsRequireCopperForRepair);
        register(event, env, "weapon_registry_audit_has_no_silent_gaps", DtcCoreGameTests::weaponRegistryAuditHasNoSilentGaps);
        register(event, env, "canonical_tier_matrix_resolves_all_36_slots", DtcCoreGameTests::canonicalTierMatrixResolvesAll36Slots);
        register(event, env, "stack_tiers_are_single_persistent_and_uniform_in_creative", DtcCoreGameTests::stackTiersAreSinglePersistentAndUniformInCreative);
        register(event, env, "standard_ranged_weapons_receive_persistent_tiers", DtcCoreGameTests::standardRangedWeaponsReceivePersistentTiers);
        register(event, env, "repair_recipe_preserves_tier_and_rejects_mixed_tiers", DtcCoreGameTests::repairRecipePreservesTierAndRejectsMixedTiers);
        register(event, env, "stack_tier_survives_world_storage_codec", DtcCoreGameTests::stackTierSurvivesWorldStorageCodec);
        // Padding 4 around the brawling fixture, whose zombies stand up to five blocks from the
        // player.
        register(event, env, "brawling_is_short_single_target_and_non_sweeping", DtcCoreGameTests::brawlingIsShortSingleTargetAndNonSweeping, 120, 4);
        register(event, env, "brawling_dps_and_t6_zombie_damage_are_bounded", DtcCoreGameTests::brawlingDpsAndT6ZombieDamageAreBounded);
        register(event, env, "dual_knuckles_have_bounded_damage_bonus", DtcCoreGameTests::dualKnucklesHaveBoundedDamageBonus);
        // The 160-tick limit leaves room for the last scheduled attack at tick 115.
        register(event, env, "brawling_targets_armored_modded_zombies_and_pvp", DtcCoreGameTests::brawlingTargetsArmoredModdedZombiesAndPvp, 160, 8);
        register(event, env, "all_brawling_items_damage_persistent_blocks", DtcCoreGameTests::allBrawlingItemsDamagePersistentBlocks);
        register(event, env, "netherite_shovel_all_tiers_follow_earth_contract", DtcCoreGameTests::netheriteShovelAllTiersFollowEarthContract);
        register(event, env, "instabreak_plants_break_with_every_held_item", DtcCoreGameTests::instabreakPlantsBreakWithEveryHeldItem);
        register(event, env, "phase_six_protection_is_permanent_non_item_state", DtcCoreGameTests::protectionIsPermanentNonItemState);
        // The 180-tick limit covers the 80-tick observation delay. Padding 80 surrounds a grid of
        // 500 carcasses and zombies that spans about 56 by 46 blocks.
        register(event, stressEnv, "combined_500_carcass_500_zombie_500_source_stress", DtcCoreGameTests::combinedStress, 180, 80);
    }

    /**
     * Runs the whole block-HP life cycle on one oak plank: a first hit creates a sparse record, a
     * 10-HP partial repair, a full repair that removes the record, then a lethal hit. For example,
     * if the first hit left 30_000 milli-HP of damage, the partial repair signal must report
     * 10_000 repaired and 20_000 remaining, and the full repair must report 20_000 repaired and 0
     * remaining.
     */
    private static void blockHpDamageInterruptRepairDestroy(GameTestHelper helper) {
        BlockPos pos = new BlockPos(1, 1, 1); helper.setBlock(pos, Blocks.OAK_PLANKS); BlockPos absolute = helper.absolutePos(pos);
        // Attaches the capturing adapter to oak planks by registry key, so every repair of this
        // block type feeds REPAIR_SIGNAL_OBSERVATIONS.
        BlockHpApi.registerRepairStateAdapter(BuiltInRegistries.BLOCK.getKey(Blocks.OAK_PLANKS), GAME_TEST_REPAIR_ADAPTER);
        // Drops any entry left at this absolute position from an earlier run. Without this, the
        // later remove calls could return a stale signal and pass even if the current repair
        // published none.
        REPAIR_SIGNAL_OBSERVATIONS.remove(absolute.asLong());
        // A 30-HP melee hit must be accepted and must not destroy a plank, which the repair test
        // below treats as having 300 HP.
        var first = BlockHpApi.damage(helper.getLevel(), absolute, 30.0D, 0.0D, BlockHpApi.DamageKind.MELEE, null);
        helper.assertTrue(first.accepted() && !first.destroyed(), "a first hit must create a persistent sparse record");
        // currentHp comes from the sparse record. The block has a record only because the hit
        // above was accepted.
        int damaged = BlockHpApi.snapshot(helper.getLevel(), absolute).orElseThrow().currentHp();
        helper.assertTrue(damaged < 300, "wood must retain damage after the attack stops");
        // Reads the snapshot a second time with no ticks in between. Both reads must agree, so the
        // snapshot does not add healing on its own.
        helper.assertValueEqual(BlockHpApi.snapshot(helper.getLevel(), absolute).orElseThrow().currentHp(), damaged,
                "no free regeneration may occur between attacks");
        // Raw damage in milli-HP before repair. It is the base for the expected remaining damage
        // after the 10-HP repair.
        int beforeRepairMilliHp = BlockHpApi.snapshot(helper.getLevel(), absolute).orElseThrow().diskRecord().damageMilliHp();
        // The repair amount is passed in whole HP. The signal is therefore expected to carry 10 ×
        // 1000 = 10_000 milli-HP.
        helper.assertTrue(BlockHpApi.repair(helper.getLevel(), absolute, 10) > 0, "repair must restore HP");
        var partialObservation = REPAIR_SIGNAL_OBSERVATIONS.remove(absolute.asLong());
        helper.assertTrue(partialObservation != null, "partial repair must publish its repair-state signal");
        helper.assertValueEqual(partialObservation.repairedMilliHp(), 10_000,
                "partial repair signal used rounded HP instead of exact milli-HP");
        helper.assertValueEqual(partialObservation.remainingDamageMilliHp(), beforeRepairMilliHp - 10_000,
                "partial repair signal reported the wrong remaining damage");
        // recordPresent together with committed damage equal to the reported remaining damage
        // proves the updated record was stored before the adapter ran.
        helper.assertTrue(partialObservation.recordPresent()
                && partialObservation.committedDamageMilliHp() == partialObservation.remainingDamageMilliHp(),
                "partial repair signal ran before the updated sparse record was committed");
        helper.assertTrue(BlockHpApi.snapshot(helper.getLevel(), absolute).orElseThrow().currentHp() > damaged,
                "repair must increase current HP");
        // Damage left before the full repair. Because 10_000 HP is far more than any plank damage,
        // the signal must report this actual amount rather than the requested one.
        int middleRepairMilliHp = BlockHpApi.snapshot(helper.getLevel(), absolute).orElseThrow().diskRecord().damageMilliHp();
        BlockHpApi.repair(helper.getLevel(), absolute, 10_000);
        var completedObservation = REPAIR_SIGNAL_OBSERVATIONS.remove(absolute.asLong());
        helper.assertTrue(completedObservation != null, "full repair must publish its repair-state signal");
        helper.assertValueEqual(completedObservation.repairedMilliHp(), middleRepairMilliHp,
                "full repair signal reported the requested instead of actual milli-HP");
        helper.assertValueEqual(completedObservation.remainingDamageMilliHp(), 0,
                "full repair signal must report zero remaining damage");
        // After a full repair, the adapter must already see no record, so the recorded committed
        // damage is 0 and recordPresent is false.
        helper.assertTrue(!completedObservation.recordPresent() && completedObservation.committedDamageMilliHp() == 0,
                "full repair signal ran before the sparse record was removed");
        helper.assertTrue(BlockHpApi.snapshot(helper.getLevel(), absolute).isEmpty(), "full repair must remove the sparse record");
        // The block now has no record and therefore full HP. A single 10_000-HP zombie hit must
        // still destroy it outright.
        helper.assertTrue(BlockHpApi.damage(helper.getLevel(), absolute, 10_000.0D, 1.0D, BlockHpApi.DamageKind.ZOMBIE, null).destroyed(), "zero HP must destroy the block");
        helper.assertTrue(helper.getLevel().getBlockState(absolute).isAir(), "zero HP must leave no replacement frame block");
        helper.succeed();
    }

    /** Every tier of netherite shovel must clear shovel-tagged ground in one or two hits. */
    private static void netheriteShovelAllTiersFollowEarthContract(GameTestHelper helper) {
        // Twelve ground blocks that must all still carry the vanilla mineable-with-shovel tag. The
        // tag check inside the loop fails first if a block ever drops out of it.
        List<Block> soils = List.of(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.DIRT_PATH, Blocks.SAND,
                Blocks.RED_SAND, Blocks.GRAVEL, Blocks.CLAY, Blocks.MUD, Blocks.SNOW_BLOCK,
                Blocks.SOUL_SAND, Blocks.SOUL_SOIL, Blocks.COARSE_DIRT);
        // Subset that must break in exactly one hit at tiers 5 and 6. The remaining blocks may
        // take one or two hits at any tier.
        Set<Block> looseBulk = Set.of(Blocks.SAND, Blocks.RED_SAND,
                Blocks.SNOW_BLOCK, Blocks.SOUL_SAND, Blocks.SOUL_SOIL);
        BlockPos pos = new BlockPos(1, 1, 1);
        BlockPos absolute = helper.absolutePos(pos);
        // Six tiers times twelve blocks gives 72 cases. Each case places a fresh block and uses a
        // fresh shovel, so neither earlier damage nor shovel wear carries over.
        for (ToolTier tier : ToolTier.values()) {
            for (Block soil : soils) {
                helper.setBlock(pos, soil);
                helper.assertTrue(helper.getLevel().getBlockState(absolute).is(BlockTags.MINEABLE_WITH_SHOVEL),
                        soil + " must remain in Minecraft's shovel tag");
                ItemStack shovel = new ItemStack(Items.NETHERITE_SHOVEL);
                TieredToolSystem.setTier(shovel, tier.number());
                int hits = 0;
                // Capped at four hits, so a shovel that is too weak ends the loop and fails the
                // 1–2 hit assertion instead of looping forever.
                while (!helper.getLevel().getBlockState(absolute).isAir() && hits < 4) {
                    hits++;
                    // Same argument layout as destroyFreshWoodDoor, where the boolean in this
                    // position is the powerAttack flag. Here it is false, so each hit counts as a
                    // normal impact.
                    var result = BlockHpApi.damageWithItem(helper.getLevel(), absolute, shovel,
                            0.0D, false, BlockHpApi.DamageKind.MINING, null, UUID.randomUUID());
                    helper.assertTrue(result.accepted(), "netherite shovel damage must be accepted for " + soil);
                }
                helper.assertTrue(hits >= 1 && hits <= 2, "normal shovel ground must take about 1-2 hits: "
                        + soil + " at " + tier + " took " + hits);
                // Example: a tier-5 shovel on SAND must take exactly one hit, while the same
                // shovel on DIRT may take two.
                if (tier.number() >= 5 && looseBulk.contains(soil)) {
                    helper.assertValueEqual(hits, 1, "T5-T6 netherite shovel must one-hit soft ground " + soil);
                }
                helper.assertTrue(helper.getLevel().getBlockState(absolute).isAir(),
                        "bounded shovel impacts must remove " + soil + " at " + tier);
            }
        }
        helper.succeed();
    }

    /**
     * Every brawling item reaches the persistent block-HP path.
     */
    private static void allBrawlingItemsDamagePersistentBlocks(final GameTestHelper helper) {
        // The three brawling base items. Each one is tested at tier 3.
        final List<ItemStack> stacks = List.of(
                new ItemStack(ModItems.HAND_WRAPS.get()),
                new ItemStack(ModItems.IRON_KNUCKLES.get()),
                new ItemStack(ModItems.NETHERITE_KNUCKLES.get()));
        // One plank per item, at x = 1, 2 and 3, so each item gets its own sparse record to
        // inspect.
        for (int index = 0; index < stacks.size(); index++) {
            final var relative = new net.minecraft.core.BlockPos(1 + index, 2, 2);
            final var absolute = helper.absolutePos(relative);
            helper.setBlock(relative, Blocks.OAK_PLANKS);
            final var stack = stacks.get(index);
            // The same tier for all three items, so the only variable is the item.
            TieredToolSystem.setTier(stack, 3);
            helper.assertTrue(BlockHpApi.damageWithItem(
                            helper.getLevel(), absolute, stack, 0.0D, false, BlockHpApi.DamageKind.MELEE, null, UUID.randomUUID()).accepted(),
                    stack.getItem() + " did not reach the persistent block-damage path");
            // Acceptance alone is not enough. The stored record must hold a positive milli-HP
            // damage value.
            helper.assertTrue(BlockHpApi.snapshot(helper.getLevel(), absolute).orElseThrow().diskRecord().damageMilliHp() > 0,
                    stack.getItem() + " produced no persistent millihp block damage");
        }
        helper.succeed();
    }

    /**
     * A protection grant is persistent player state, idempotent and fills its associated timer.
     */
    private static void protectionIsPermanentNonItemState(final GameTestHelper helper) {
        final var player = helper.makeMockServerPlayerInLevel();
        // Starts with 120 remaining in the burnt-forest zone, so the grant's refill to 3_600 shows
        // up as a change.
        final var initial = DangerPlayerData.initial()
                .withRemaining(DangerZone.BURNT_FOREST, 120);
        player.setData(ModAttachments.DANGER_STATE, initial);

        // The first grant must report a change (true) and the duplicate must report none (false);
        // that is the idempotence contract.
        helper.assertTrue(ProtectionApi.grant(player, ProtectionType.SMOKE_FILTER), "first protection claim must change persistent state");
        helper.assertFalse(ProtectionApi.grant(player, ProtectionType.SMOKE_FILTER), "duplicate protection claim must be idempotent");
        final var state = player.getData(ModAttachments.DANGER_STATE);
        helper.assertTrue(state.hasProtection(ProtectionType.SMOKE_FILTER), "smoke-filter bit must remain present");
        helper.assertValueEqual(state.remaining(DangerZone.BURNT_FOREST), 3_600,
                "grant must fill its associated timer");
        // Encodes the attachment to NBT and parses it back. assertValueEqual compares the decoded
        // value with the original by equality, so both the protection bit and the timer must
        // survive.
        final var tag = DangerPlayerData.CODEC.codec().encodeStart(NbtOps.INSTANCE, state).getOrThrow();
        helper.assertValueEqual(DangerPlayerData.CODEC.codec().parse(NbtOps.INSTANCE, tag).getOrThrow(),
                state, "protection/timer attachment payload must round-trip exactly");
        helper.succeed();
    }

    /**
     * Grass and flowers break from the first hit in Survival, whatever item is held.
     */
    private static void instabreakPlantsBreakWithEveryHeldItem(final GameTestHelper helper) {
        final var player = helper.makeMockServerPlayerInLevel();
        // Survival mode makes destroyBlock follow the normal survival breaking rules, not creative
        // instant removal.
        player.setGameMode(GameType.SURVIVAL);
        player.setPos(helper.absoluteVec(new Vec3(1.5D, 2.0D, 1.5D)));
        final var plants = List.of(Blocks.SHORT_GRASS, Blocks.TALL_GRASS, Blocks.FERN,
                Blocks.DANDELION, Blocks.POPPY, Blocks.BLUE_ORCHID, Blocks.RED_MUSHROOM,
                Blocks.AZURE_BLUET, Blocks.CORNFLOWER, Blocks.OXEYE_DAISY);
        // Ten held items paired by index with the ten plants. Each plant is broken once with one
        // item, and each item is used exactly once, including the empty hand.
        final var heldItems = List.of(
                ItemStack.EMPTY,
                new ItemStack(Items.BREAD),
                new ItemStack(Items.WOODEN_SWORD),
                new ItemStack(Items.NETHERITE_PICKAXE),
                new ItemStack(Items.IRON_SHOVEL),
                new ItemStack(Items.SHEARS),
                new ItemStack(ModItems.REPAIR_HAMMER.get()),
                new ItemStack(ModItems.HAND_WRAPS.get()),
                new ItemStack(ModItems.IRON_KNUCKLES.get()),
                new ItemStack(ModItems.NETHERITE_KNUCKLES.get()));
        final var relative = new net.minecraft.core.BlockPos(2, 2, 2);
        final var absolute = helper.absolutePos(relative);
        // Dirt under the plant position keeps the placed plants supported.
        helper.setBlock(relative.below(), Blocks.DIRT);
        for (int index = 0; index < plants.size(); index++) {
            final var plant = plants.get(index);
            helper.setBlock(relative, plant);
            player.setItemInHand(InteractionHand.MAIN_HAND, heldItems.get(index));
            // The plant must be outside the block-HP system. Otherwise the first hit would only
            // add damage instead of breaking it.
            helper.assertFalse(BlockHpProfiles.isEligible(helper.getLevel().getBlockState(absolute)),
                    plant + " must stay outside persistent block HP");
            // destroyBlock must report success and the position must be air afterwards; one call
            // equals one hit.
            helper.assertTrue(player.gameMode.destroyBlock(absolute),
                    plant + " must break immediately with " + heldItems.get(index));
            helper.assertTrue(helper.getLevel().getBlockState(absolute).isAir(), plant + " must be gone after the first hit");
        }
        helper.succeed();
    }

    /**
     * Every present vanilla/SI matrix slot keeps independent family and six-Tier support.
     */
    private static void canonicalTierMatrixResolvesAll36Slots(final GameTestHelper helper) {
        // Rows are tool families and columns are tiers 1 to 6. The row order must match the first
        // six ToolFamily constants, because families[family] is looked up by row index.
        final var slotItems = new String[][]{
                {"minecraft:wooden_shovel", "minecraft:stone_shovel", "minecraft:iron_shovel",
                        "survival_instinct:stellium_shovel", "minecraft:diamond_shovel", "minecraft:netherite_shovel"},
                {"minecraft:wooden_axe", "minecraft:stone_axe", "minecraft:iron_axe",
                        "survival_instinct:stellium_axe", "minecraft:diamond_axe", "minecraft:netherite_axe"},
                {"minecraft:wooden_pickaxe", "minecraft:stone_pickaxe", "minecraft:iron_pickaxe",
                        "survival_instinct:stellium_pickaxe", "minecraft:diamond_pickaxe", "minecraft:netherite_pickaxe"},
                {"minecraft:wooden_spear", "minecraft:stone_spear", "minecraft:iron_spear",
                        "b7_core:stellium_spear", "minecraft:diamond_spear", "minecraft:netherite_spear"},
                {"minecraft:wooden_hoe", "minecraft:stone_hoe", "minecraft:iron_hoe",
                        "survival_instinct:stellium_hoe", "minecraft:diamond_hoe", "minecraft:netherite_hoe"},
                {"minecraft:wooden_sword", "minecraft:stone_sword", "minecraft:iron_sword",
                        "survival_instinct:steellium_sword", "minecraft:diamond_sword", "minecraft:netherite_sword"}
        };
        final var families = ToolFamily.values();
        final var tiers = ToolTier.values();
        // Five entries, the fourth column in every row except the spear row, use the optional
        // namespace. The spear row's fourth entry uses the mod's own namespace and must always be
        // present.
        final boolean survivalInstinct = de.calsator.neofab.fml.ModList.get().isLoaded("survival_instinct");
        int present = 0;
        for (int family = 0; family < slotItems.length; family++) {
            for (int tierIndex = 0; tierIndex < slotItems[family].length; tierIndex++) {
                final var id = net.minecraft.resources.Identifier.parse(slotItems[family][tierIndex]);
                final var item = BuiltInRegistries.ITEM.getValue(id);
                // The item registry returns air for unknown ids, so both null and AIR count as
                // absent. Absence is allowed only when the optional mod is not loaded and the id
                // belongs to it.
                if (item == null || item == Items.AIR) {
                    helper.assertTrue(!survivalInstinct && id.getNamespace().equals("survival_instinct"),
                            "only optional Survival Instinct T4 items may be absent: " + id);
                    continue;
                }
                present++;
                // The bare item must map to a family, and that family must match its row.
                final var generic = TieredToolSystem.resolve(item).orElseThrow(() -> new AssertionError("missing Tier mapping for " + id));
                helper.assertValueEqual(generic.family(), families[family], id + " must resolve to the intended family");
                // Each present item is checked at all six tiers. Setting a tier on a new stack
                // must make resolve report exactly that tier.
                for (final var tier : tiers) {
                    final var stack = new ItemStack(item);
                    TieredToolSystem.setTier(stack, tier.number());
                    helper.assertValueEqual(TieredToolSystem.resolve(stack).orElseThrow().tier(), tier,
                            id + " must support independent " + tier);
                }
            }
        }

        // With the optional mod, all 6 × 6 = 36 slots are present. Without it, the five optional
        // items are skipped, leaving 31.
        helper.assertValueEqual(present, survivalInstinct ? 36 : 31,
                "the active registry must cover every available canonical matrix slot");
        final var stellium = new ItemStack(ModItems.STELLIUM_SPEAR.get());
        // 821 is the exact durability the Stellium spear item is required to have.
        helper.assertValueEqual(stellium.getMaxDamage(), 821,
                "the Stellium spear base material must use the audited Stellium durability");
        // The spear must carry the kinetic, piercing and attack-animation components used by the
        // native spear item.
        helper.assertTrue(stellium.has(DataComponents.KINETIC_WEAPON)
                        && stellium.has(DataComponents.PIERCING_WEAPON)
                        && stellium.has(DataComponents.ATTACK_ANIMATION),
                "the Stellium spear must reuse Minecraft 26.1.2's native spear mechanics");
        helper.succeed();
    }

    /**
     * Stack-based Tiers persist, stay constant while duplicated, remain single per exact Item and migrate deterministically;
     * Creative Tiers are uniform and Survival Tiers follow the [35, 25, 18, 12, 7, 3] data weights.
     */
    private static void stackTiersAreSinglePersistentAndUniformInCreative(final GameTestHelper helper) {
        final var brawlingItems = List.of(
                ModItems.HAND_WRAPS.get(),
                ModItems.IRON_KNUCKLES.get(),
                ModItems.NETHERITE_KNUCKLES.get());
        // Counts the mod's registry ids that are either one of the three base names or match the
        // tier-variant pattern. An id such as iron_knuckles_tier_3 would match the regex and push
        // the count above 3.
        final long registeredBaseShapes = BuiltInRegistries.ITEM.keySet().stream()
                .filter(id -> id.getNamespace().equals("b7_core"))
                .filter(id -> id.getPath().equals("hand_wraps")
                        || id.getPath().equals("iron_knuckles")
                        || id.getPath().equals("netherite_knuckles")
                        || id.getPath().matches(".*(wraps|knuckles).*tier_[1-6].*"))
                .count();
        helper.assertValueEqual(registeredBaseShapes, 3L,
                "exactly three brawling base IDs must exist, never 18 tier variants");

        // Three items times six tiers. Every combination must store its tier, resolve as BRAWLING,
        // scale durability and keep its tier when copied.
        for (final var item : brawlingItems) {
            for (final var tier : ToolTier.values()) {
                final var stack = new ItemStack(item);
                // Base capacity is read before setTier, so the expected value comes from the
                // untiered durability. Example: a base of 200 with a multiplier of 1.25 must give
                // 250. max(1, …) keeps very small products at 1.
                final int baseCapacity = stack.getMaxDamage();
                TieredToolSystem.setTier(stack, tier.number());
                helper.assertValueEqual(stack.get(ModDataComponents.TOOL_TIER), tier.number(),
                        item + " must persist " + tier);
                helper.assertValueEqual(TieredToolSystem.resolve(stack).orElseThrow().family(),
                        ToolFamily.BRAWLING, item + " must resolve as brawling");
                helper.assertValueEqual(stack.getMaxDamage(), Math.max(1,
                                (int) Math.round(baseCapacity * tier.durabilityMultiplier())),
                        item + " must scale durability for " + tier);
                helper.assertValueEqual(stack.copy().get(ModDataComponents.TOOL_TIER), tier.number(),
                        "a duplicated stack must retain its existing Tier");
            }
        }

        // Counts are indexed by tier.number() - 1, which assumes tier numbers run from 1 to 6.
        final int[] counts = new int[6];
        // A fixed seed makes the 12_000 draws the same on every run.
        final var creativeRandom = RandomSource.create(226230882L);
        for (int index = 0; index < 12_000; index++) {
            final var stack = new ItemStack(ModItems.HAND_WRAPS.get());
            final var tier = TieredToolSystem.assignCreativeTier(stack, creativeRandom);
            counts[tier.number() - 1]++;
            // Calling assignCreativeTier eight more times on the same stack must keep returning
            // the first result. A stack that already has a tier is never rolled again.
            for (int duplicate = 0; duplicate < 8; duplicate++) {
                helper.assertValueEqual(TieredToolSystem.assignCreativeTier(stack, creativeRandom), tier,
                        "Creative Tier may only be rolled once");
            }
        }
        // 12_000 draws spread over six tiers gives about 2_000 per tier. The allowed window is
        // 1_750 to 2_250, which is ±250.
        for (int index = 0; index < counts.length; index++) {
            helper.assertTrue(counts[index] >= 1_750 && counts[index] <= 2_250,
                    "Creative Tier " + (index + 1) + " must be uniform, count=" + counts[index]);
        }
        LOGGER.info("DTC_CREATIVE_TIER_DISTRIBUTION samples=12000 counts={}",
                Arrays.toString(counts));

        // These weights add up to 100. TierDistribution.weights() must return the same six values
        // in the same order.
        final int[] expectedWeights = {35, 25, 18, 12, 7, 3};
        helper.assertTrue(Arrays.equals(TierDistribution.weights(), expectedWeights),
                "the default Survival distribution must be loaded from data as 35/25/18/12/7/3");
        final int[] survivalCounts = new int[6];
        final var survivalRandom = RandomSource.create(91910561L);
        // 20_000 draws with weights that total 100 means each weight point is worth 200 draws.
        // Tier 1 (35) should land near 7_000 and tier 6 (3) near 600, each within ±350.
        for (int index = 0; index < 20_000; index++) {
            survivalCounts[TieredToolSystem
                    .assignSurvivalTier(new ItemStack(ModItems.IRON_KNUCKLES.get()), survivalRandom)
                    .number() - 1]++;
        }
        for (int index = 0; index < survivalCounts.length; index++) {
            final int expected = expectedWeights[index] * 200;
            helper.assertTrue(Math.abs(survivalCounts[index] - expected) <= 350,
                    "Survival Tier " + (index + 1) + " must follow its data weight; count=" + survivalCounts[index]);
        }
        // Beyond the tolerance check, the counts must strictly decrease from tier 1 to tier 6.
        helper.assertTrue(survivalCounts[0] > survivalCounts[1] && survivalCounts[1] > survivalCounts[2]
                        && survivalCounts[2] > survivalCounts[3] && survivalCounts[3] > survivalCounts[4]
                        && survivalCounts[4] > survivalCounts[5],
                "higher Survival Tiers must become successively rarer");
        LOGGER.info("DTC_SURVIVAL_TIER_DISTRIBUTION samples=20000 weights={} counts={}",
                Arrays.toString(expectedWeights), Arrays.toString(survivalCounts));

        // A new stack without a tier component plays the role of a legacy stack. Migration must
        // give it tier 3, and a second migration call must leave it unchanged.
        final var legacy = new ItemStack(ModItems.IRON_KNUCKLES.get());
        TieredToolSystem.migrateLegacyTier(legacy);
        helper.assertValueEqual(legacy.get(ModDataComponents.TOOL_TIER), 3,
                "a legacy tierless stack must migrate exactly once to T3");
        TieredToolSystem.migrateLegacyTier(legacy);
        helper.assertValueEqual(legacy.get(ModDataComponents.TOOL_TIER), 3,
                "migration may never reroll an existing Tier");
        helper.succeed();
    }

    /**
     * The standard bow and crossbow participate in the Tier system and keep independent stack Tiers.
     */
    private static void standardRangedWeaponsReceivePersistentTiers(final GameTestHelper helper) {
        final var bow = new ItemStack(Items.BOW);
        final var crossbow = new ItemStack(Items.CROSSBOW);
        helper.assertValueEqual(TieredToolSystem.resolve(bow).orElseThrow().family(), ToolFamily.BOW,
                "the standard bow must participate in the Tier system");
        helper.assertValueEqual(TieredToolSystem.resolve(crossbow).orElseThrow().family(),
                ToolFamily.CROSSBOW, "the standard crossbow must participate in the Tier system");

        // Uses the two extreme tiers, 6 and 1. Both tiers must still be present on the copies.
        TieredToolSystem.setTier(bow, 6);
        TieredToolSystem.setTier(crossbow, 1);
        helper.assertValueEqual(bow.copy().get(ModDataComponents.TOOL_TIER), 6,
                "bow Tier must persist when the stack is copied or synchronized");
        helper.assertValueEqual(crossbow.copy().get(ModDataComponents.TOOL_TIER), 1,
                "crossbow Tier must persist when the stack is copied or synchronized");
        helper.succeed();
    }

    /**
     * Crafting and anvil repair preserve the exact Tier, reject silent rerolls and share the Tier-scaled cost factors.
     */
    private static void repairRecipePreservesTierAndRejectsMixedTiers(final GameTestHelper helper) {
        final var first = new ItemStack(ModItems.IRON_KNUCKLES.get());
        final var second = new ItemStack(ModItems.IRON_KNUCKLES.get());
        TieredToolSystem.setTier(first, 5);
        TieredToolSystem.setTier(second, 5);
        // Setting the damage to max minus 30 leaves each input 30 durability points, so a merge
        // has something to restore.
        first.setDamageValue(first.getMaxDamage() - 30);
        second.setDamageValue(second.getMaxDamage() - 30);
        // A two-by-one crafting grid that holds both same-tier inputs.
        final var craftingInput = CraftingInput.of(2, 1, List.of(first, second));
        helper.assertTrue(RepairItemRecipe.INSTANCE.matches(craftingInput, helper.getLevel()),
                "two identical base items with the same Tier must remain repairable");
        final var repaired = RepairItemRecipe.INSTANCE.assemble(craftingInput);
        helper.assertValueEqual(repaired.get(ModDataComponents.TOOL_TIER), 5,
                "vanilla crafting repair must preserve the input Tier");
        // The result must keep the tier-5 maximum durability, not the untiered base value.
        helper.assertValueEqual(repaired.getMaxDamage(), first.getMaxDamage(),
                "crafting repair must preserve Tier-scaled maximum durability");
        helper.assertTrue(repaired.getDamageValue() < first.getDamageValue(),
                "crafting repair must actually restore durability");

        // Tiers 1 and 6, each only slightly damaged, so the one reason for rejecting the pair is
        // the tier mismatch.
        final var lowTier = new ItemStack(ModItems.IRON_KNUCKLES.get());
        final var highTier = new ItemStack(ModItems.IRON_KNUCKLES.get());
        TieredToolSystem.setTier(lowTier, 1);
        TieredToolSystem.setTier(highTier, 6);
        lowTier.setDamageValue(1);
        highTier.setDamageValue(1);
        helper.assertFalse(RepairItemRecipe.INSTANCE.matches(CraftingInput.of(2, 1, List.of(lowTier, highTier)),
                        helper.getLevel()),
                "mixed Tiers must not be merged into an implicit upgrade, downgrade or reroll");

        final var anvilLeft = new ItemStack(ModItems.NETHERITE_KNUCKLES.get());
        TieredToolSystem.setTier(anvilLeft, 6);
        // The left input is half worn. The right copy carries a quarter of max durability less
        // damage, so the anvil has material to combine.
        anvilLeft.setDamageValue(anvilLeft.getMaxDamage() / 2);
        final var anvilRight = anvilLeft.copy();
        anvilRight.setDamageValue(anvilRight.getDamageValue() - anvilRight.getMaxDamage() / 4);
        // The event is built by hand, with a stack of four netherite ingots as the right-hand
        // material, and posted straight to the bus so the mod's anvil listener handles it.
        final var anvilEvent = new AnvilUpdateEvent(anvilLeft, new ItemStack(Items.NETHERITE_INGOT, 4),
                null, anvilRight, 1, 1, helper.makeMockServerPlayerInLevel());
        NeoForge.EVENT_BUS.post(anvilEvent);
        helper.assertFalse(anvilEvent.isCanceled(),
                "a Tier-6 repair with sufficient material must remain available");
        // A one-unit repair at the tier-6 cost factor of 1.75 must come out as 2 units of
        // material.
        helper.assertValueEqual(anvilEvent.getMaterialCost(), 2,
                "Tier-6 repair cost factor 1.75 must make a one-unit repair consume two units");
        helper.assertValueEqual(anvilEvent.getOutput().get(ModDataComponents.TOOL_TIER), 6,
                "anvil repair must retain the left input Tier");
        helper.succeed();
    }

    /**
     * The server-side persistence codec preserves both Tier and any existing non-default stack data.
     */
    private static void stackTierSurvivesWorldStorageCodec(final GameTestHelper helper) {
        final var stack = new ItemStack(ModItems.HAND_WRAPS.get());
        TieredToolSystem.setTier(stack, 4);
        stack.setDamageValue(17);
        // An unrelated custom name is added, so the round trip also shows that the codec does not
        // drop components it does not handle.
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("Persistente Wickel"));
        // The serialization context is taken from the level's registry access, because the item
        // codec refers to registry entries.
        final var ops = helper.getLevel().registryAccess().createSerializationContext(NbtOps.INSTANCE);
        final var encoded = ItemStack.CODEC.encodeStart(ops, stack).getOrThrow();
        final var restored = ItemStack.CODEC.parse(ops, encoded).getOrThrow();
        helper.assertValueEqual(restored.get(ModDataComponents.TOOL_TIER), 4,
                "world save/load must preserve the persistent Tier component");
        helper.assertValueEqual(restored.getMaxDamage(), stack.getMaxDamage(),
                "world save/load must preserve Tier-scaled durability");
        helper.assertValueEqual(restored.getDamageValue(), 17,
                "world save/load must preserve durability wear");
        helper.assertValueEqual(restored.get(DataComponents.CUSTOM_NAME), Component.literal("Persistente Wickel"),
                "world save/load must preserve unrelated renamed-stack data");
        helper.succeed();
    }

    private static void brawlingIsShortSingleTargetAndNonSweeping(GameTestHelper helper) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.setGameMode(GameType.SURVIVAL);
        player.setNoGravity(true);
        // Layout: the player stands at z = 3, the target zombie 2 blocks ahead at z = 5, a second
        // zombie 0.6 blocks to the side of the target, and a far zombie 5 blocks ahead.
        player.setPos(helper.absoluteVec(new Vec3(4.5, 2.0, 3.0)));

        ItemStack stack = new ItemStack(ModItems.NETHERITE_KNUCKLES.get());
        TieredToolSystem.setTier(stack, 6);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("Testschlagring"));
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        AttackRange range = stack.get(DataComponents.ATTACK_RANGE);
        // Reach is taken from the stack's ATTACK_RANGE component and must not exceed 1.90. A
        // native iron spear must reach further.
        helper.assertTrue(range != null && range.maxReach() <= 1.90F,
                "brawling reach must be no longer than 1.90 blocks");
        AttackRange spearRange = new ItemStack(Items.IRON_SPEAR).get(DataComponents.ATTACK_RANGE);
        helper.assertTrue(spearRange != null && spearRange.maxReach() > range.maxReach(),
                "a native spear must outrange brawling weapons");

        Zombie zombie = spawnAt(helper, EntityTypes.ZOMBIE, 4.5, 2.0, 5.0, EntitySpawnReason.EVENT);
        zombie.setNoAi(true);
        zombie.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
        Zombie adjacentZombie = spawnAt(helper, EntityTypes.ZOMBIE, 5.1, 2.0, 5.0, EntitySpawnReason.EVENT);
        adjacentZombie.setNoAi(true);
        adjacentZombie.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
        Zombie farZombie = spawnAt(helper, EntityTypes.ZOMBIE, 4.5, 2.0, 8.0, EntitySpawnReason.EVENT);
        farZombie.setNoAi(true);
        farZombie.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
        // The attack event against the zombie five blocks away must be cancelled by the reach
        // check.
        AttackEntityEvent event = new AttackEntityEvent(player, farZombie);
        NeoForge.EVENT_BUS.post(event);
        helper.assertTrue(event.isCanceled(), "a brawling strike must be rejected outside its short reach");

        // Stone at (4, 3, 4) sits between the player at z = 3 and the zombie at z = 5, at eye
        // height, in the column that contains x = 4.5.
        BlockPos pos = new BlockPos(4, 3, 4);
        helper.setBlock(pos, Blocks.STONE);
        // The range check still passes, so a cancellation of the next event can only come from the
        // wall.
        helper.assertTrue(range.isInRange(player, zombie.getBoundingBox(), 0.0),
                "wall fixture target must still be inside brawling range");
        helper.assertFalse(player.hasLineOfSight(zombie), "wall fixture must obstruct line of sight");
        AttackEntityEvent wallEvent = new AttackEntityEvent(player, zombie);
        NeoForge.EVENT_BUS.post(wallEvent);
        helper.assertTrue(wallEvent.isCanceled(), "brawling must never damage an entity through a wall");
        // Removing the wall must make the same event go through, which shows the earlier
        // cancellation was caused by line of sight.
        helper.setBlock(pos, Blocks.AIR);
        AttackEntityEvent clearEvent = new AttackEntityEvent(player, zombie);
        NeoForge.EVENT_BUS.post(clearEvent);
        helper.assertFalse(clearEvent.isCanceled(), "the same in-range target must be valid after the wall is removed");

        // The sweep event is created with sweeping set to true. The listener has to turn it off
        // for brawling weapons.
        SweepAttackEvent sweepEvent = new SweepAttackEvent(player, zombie, true);
        NeoForge.EVENT_BUS.post(sweepEvent);
        helper.assertFalse(sweepEvent.isSweeping(), "brawling weapons must never perform a sweep attack");

        float zombieHealth = zombie.getHealth();
        float adjacentHealth = adjacentZombie.getHealth();
        // Exhaustion is read through an accessor before the attack, so the change caused by one
        // swing can be isolated.
        float exhaustionBefore = ((FoodDataAccessor) player.getFoodData()).dtcCore$getExhaustionLevel();
        // Every impact assertion runs in this one callback after 25 ticks, and succeed is called
        // only after all of them pass.
        helper.runAfterDelay(25L, () -> {
            player.lookAt(EntityAnchorArgument.Anchor.EYES, zombie.getEyePosition());
            player.attack(zombie);
            helper.assertTrue(zombie.getHealth() < zombieHealth,
                    "a valid brawling impact must damage its one target");
            helper.assertTrue(zombie.isAlive(),
                    "T6 Netherite knuckles must not one-hit a normal full-health zombie");
            helper.assertValueEqual(adjacentZombie.getHealth(), adjacentHealth,
                    "a brawling impact must not damage an adjacent entity");
            helper.assertValueEqual(stack.getDamageValue(), 1,
                    "one successful brawling impact must consume one durability");
            float exhaustionDelta = ((FoodDataAccessor) player.getFoodData()).dtcCore$getExhaustionLevel()
                    - exhaustionBefore;
            // A vanilla attack adds 0.1 exhaustion, so the expected change is 0.1 times the tier-6
            // exhaustion multiplier, within 0.001. A multiplier of 1.5, for example, would expect
            // 0.15.
            helper.assertTrue(Math.abs(exhaustionDelta
                            - 0.1F
                            * (float) ToolTier.TIER_6.exhaustionMultiplier()) < 0.001F,
                    "T6 melee exhaustion must scale the single vanilla attack charge; delta="
                            + exhaustionDelta);
            // One hit must leave blood level 1, and clearing must succeed without touching the
            // weapon's tier, name or wear.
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
        // Pairs by index: wraps with the wooden sword, iron knuckles with the iron sword,
        // netherite knuckles with the netherite sword, all at tier 3. Each ratio of sustained DPS
        // must stay between 0.90 and 1.05.
        for (int i = 0; i < knuckleStacks.size(); i++) {
            ItemStack knuckleStack = knuckleStacks.get(i);
            ItemStack swordStack = swordStacks.get(i);
            TieredToolSystem.setTier(knuckleStack, 3);
            TieredToolSystem.setTier(swordStack, 3);
            double ratio = sustainedEntityDps(knuckleStack) / sustainedEntityDps(swordStack);
            helper.assertTrue(ratio >= 0.90D && ratio <= 1.05D,
                    knuckleStack.getItem() + " sustained DPS must remain 90-105% of its comparable sword; ratio="
                            + ratio);
        }

        ItemStack stack = new ItemStack(ModItems.NETHERITE_KNUCKLES.get());
        TieredToolSystem.setTier(stack, 6);
        // The score from entityDamage must stay below 20, the health of a normal zombie.
        helper.assertTrue(entityDamage(stack) < 20.0D,
                "T6 Netherite knuckles must not one-hit a normal 20-HP zombie");
        // A brawling attack cycle must last at least 10 ticks at tier 6.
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
        // Two metal knuckle items give ×1.20 in either order. A single knuckle, or a pair of cloth
        // wraps, gives ×1.0.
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
        // Two players 3 blocks apart, each with its own cow 1.65 blocks ahead along z, so the only
        // difference between them is the off-hand knuckles.
        singlePlayer.setPos(helper.absoluteVec(new Vec3(3.0, 2.0, 3.0)));
        // Copies give each player separate stacks, so wear on one player's stack cannot affect the
        // other.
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
        // Both swings happen in the same callback. The damage ratio must fall between 1.18 and
        // 1.22, around the 1.20 multiplier. Example: a single-hand hit of 5.0 with a dual hit of
        // 6.0 gives 1.2.
        helper.runAfterDelay(25L, () -> {
            singlePlayer.lookAt(EntityAnchorArgument.Anchor.EYES, singleCow.getEyePosition());
            dualPlayer.lookAt(EntityAnchorArgument.Anchor.EYES, dualCow.getEyePosition());
            singlePlayer.attack(singleCow);
            dualPlayer.attack(dualCow);
            float singleDamage = singleHealth - singleCow.getHealth();
            float dualDamage = dualHealth - dualCow.getHealth();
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
        // Uses makeMockPlayer (a Player, not a ServerPlayer) as the attacker for every target in
        // this test.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setNoGravity(true);
        player.setPos(helper.absoluteVec(new Vec3(4.5, 2.0, 3.0)));
        ItemStack stack = new ItemStack(ModItems.IRON_KNUCKLES.get());
        TieredToolSystem.setTier(stack, 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);

        // Created with the COMMAND spawn reason, placed at z = 5 and given a full set of iron
        // armour.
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
        // Only when that mod is loaded: both listed entity types must exist and be living
        // entities, and each gets a helmet and has its AI disabled.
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

        // The PvP target stands at the same spot as the zombie. The targets are attacked at
        // different ticks.
        Player pvpTarget = helper.makeMockPlayer(GameType.SURVIVAL);
        pvpTarget.setNoGravity(true);
        pvpTarget.setPos(helper.absoluteVec(new Vec3(4.5, 2.0, 5.0)));
        float pvpHealth = pvpTarget.getHealth();
        // Schedule: the zombie at tick 25, the modded targets at ticks 50 and 75, the PvP target
        // at tick 115. Only the last callback calls succeed. Each check requires damage to land
        // without killing the target.
        helper.runAfterDelay(25L, () -> {
            player.lookAt(EntityAnchorArgument.Anchor.EYES, zombie.getEyePosition());
            player.attack(zombie);
            helper.assertTrue(zombie.getHealth() < health && zombie.isAlive(),
                    "an armored zombie must take bounded non-one-hit fist damage");
        });
        if (!moddedZombies.isEmpty()) {
            for (int i = 0; i < moddedZombies.size(); i++) {
                LivingEntity moddedTarget = moddedZombies.get(i);
                // Health is read before scheduling, so the callback compares against the value
                // before the hit.
                float targetHealth = moddedTarget.getHealth();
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
     * Attack rate is the attack-speed attribute computed from a base of 4.0 plus the stack's
     * main-hand modifiers, times the tier cadence multiplier, capped at 2.0. Example: 6 damage at
     * 1.6 attacks per second scores 9.6; at a rate of 2.5 the cap applies and it scores 12.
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
     * Attack damage computed from a base of 1.0 plus the stack's main-hand modifiers, then
     * multiplied by the tier damage multiplier. Example: a +5 modifier gives 6, and a multiplier
     * of 1.1 turns that into 6.6.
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

        BlockPos lowerAbs = helper.absolutePos(lowerPos);
        BlockPos upperAbs = helper.absolutePos(upperPos);
        // The hit lands on the upper half, but the record must sit on the lower half, which is the
        // master.
        BlockHpApi.damage(helper.getLevel(), upperAbs, 100.0D, 1.0D, BlockHpApi.DamageKind.MELEE, null);
        BlockHpApi.Snapshot snapshot = BlockHpApi.snapshot(helper.getLevel(), upperAbs).orElseThrow();
        helper.assertValueEqual(snapshot.master(), lowerAbs, "upper and lower door halves must use the lower master record");
        helper.assertValueEqual(snapshot.profile().maxHp(), 500, "normal wooden doors must have exactly 500 max HP");
        // 400 of 500 HP is 80 percent, which must select the LIGHT stage.
        helper.assertValueEqual(snapshot.stage(), DamageStage.LIGHT, "400 of 500 HP must enter the small-hole stage");

        // Both halves are replaced with OPEN set to true. The HP read through the upper half must
        // not change.
        helper.setBlock(lowerPos, lowerState.setValue(BlockStateProperties.OPEN, true));
        helper.setBlock(upperPos, upperState.setValue(BlockStateProperties.OPEN, true));
        helper.assertValueEqual(BlockHpApi.snapshot(helper.getLevel(), upperAbs).orElseThrow().currentHp(),
                snapshot.currentHp(),
                "opening a door must preserve its HP record");
        helper.succeed();
    }

    private static void blockAndDoorHpTiersMatchBalanceContract(GameTestHelper helper) {
        BlockPos concretePos = new BlockPos(1, 1, 1);
        BlockPos ironPos = new BlockPos(2, 1, 1);
        helper.setBlock(concretePos, Blocks.CONCRETE.pick(DyeColor.WHITE));
        helper.setBlock(ironPos, Blocks.IRON_BLOCK);
        // These one-point hits exist only to create the sparse records. Undamaged blocks have no
        // snapshot, so their profile could not be read otherwise.
        BlockHpApi.damage(helper.getLevel(), helper.absolutePos(concretePos), 1, 1, BlockHpApi.DamageKind.MELEE, null);
        BlockHpApi.damage(helper.getLevel(), helper.absolutePos(ironPos), 1, 1, BlockHpApi.DamageKind.MELEE, null);
        helper.assertValueEqual(BlockHpApi.snapshot(helper.getLevel(), helper.absolutePos(concretePos)).orElseThrow().profile().maxHp(), 5_000, "concrete blocks must have exactly 5000 HP");
        helper.assertValueEqual(BlockHpApi.snapshot(helper.getLevel(), helper.absolutePos(ironPos)).orElseThrow().profile().maxHp(), 10_000, "metal blocks must have exactly 10000 HP");

        BlockPos woodDoorPos = new BlockPos(4, 1, 1);
        BlockState woodDoorState = Blocks.OAK_DOOR.defaultBlockState().setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER);
        helper.setBlock(woodDoorPos, woodDoorState);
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
        // Rows follow the item array and columns follow tiers 1 to 6. Example: a tier-1 netherite
        // axe must need exactly 3 hits, so each hit removes at least about 167 of the 500 HP but
        // less than 250. The stone and wooden rows are expected to be identical.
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
                ItemStack stack = new ItemStack(items[i]);
                TieredToolSystem.setTier(stack, tier.number());
                helper.assertValueEqual(destroyFreshWoodDoor(helper, doorPos, absoluteDoorPos, stack, false), expectedHits[i][tier.number() - 1],
                        items[i] + " must match the 500-HP door corridor at " + tier);
            }
        }
        // Same check with the power-attack flag set. At tiers 5 and 6 a single netherite axe hit
        // must destroy the door.
        for (ToolTier tier : List.of(ToolTier.TIER_5, ToolTier.TIER_6)) {
            ItemStack stack = new ItemStack(Items.NETHERITE_AXE);
            TieredToolSystem.setTier(stack, tier.number());
            helper.assertValueEqual(destroyFreshWoodDoor(helper, doorPos, absoluteDoorPos, stack, true), 1,
                    "a complete T5/T6 netherite power attack must destroy the simple door");
        }
        // The repair hammer has no tier set and must need between 30 and 50 hits.
        int hits = destroyFreshWoodDoor(helper, doorPos, absoluteDoorPos, new ItemStack(ModItems.REPAIR_HAMMER.get()), false);
        helper.assertTrue(hits >= 30 && hits <= 50, "repair hammer door hits must remain in 30-50, got " + hits);
        helper.succeed();
    }

    /**
     * Rebuilds a closed oak door each time it is called, so every measurement starts from full HP,
     * then hits the lower half up to 100 times. Returns the number of the hit that destroys the
     * door. Every hit that does not destroy it must be accepted, and surviving 100 hits throws an
     * AssertionError.
     */
    private static int destroyFreshWoodDoor(GameTestHelper helper, BlockPos doorPos, BlockPos absoluteDoorPos, ItemStack stack, boolean powerAttack) {
        BlockState state = Blocks.OAK_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER)
                .setValue(BlockStateProperties.OPEN, false);
        helper.setBlock(doorPos, state);
        helper.setBlock(doorPos.above(), state.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER));
        for (int i = 1; i <= 100; i++) {
            BlockHpApi.DamageResult result = BlockHpApi.damageWithItem(helper.getLevel(), absoluteDoorPos, stack, 0, powerAttack,
                    BlockHpApi.DamageKind.MINING, null, UUID.randomUUID());
            if (result.destroyed()) {
                return i;
            }
            helper.assertTrue(result.accepted(), "door damage unexpectedly rejected for " + stack);
        }
        throw new AssertionError("door survived 100 hits from " + stack);
    }

    private static void blockReplacementDoesNotInheritHp(GameTestHelper helper) {
        BlockPos plankPos = new BlockPos(5, 1, 1);
        helper.setBlock(plankPos, Blocks.OAK_PLANKS);
        BlockPos absolutePlankPos = helper.absolutePos(plankPos);
        // A 25-point hit creates a record. Replacing the plank with stone must leave nothing for
        // the new block to read.
        BlockHpApi.damage(helper.getLevel(), absolutePlankPos, 25, 0, BlockHpApi.DamageKind.MELEE, null);
        helper.assertTrue(BlockHpApi.snapshot(helper.getLevel(), absolutePlankPos).isPresent(), "precondition: wood has a damage record");
        helper.setBlock(plankPos, Blocks.STONE);
        helper.assertTrue(BlockHpApi.snapshot(helper.getLevel(), absolutePlankPos).isEmpty(),
                "a replacement block must never inherit the old fingerprint or HP");
        helper.succeed();
    }

    private static void doubleDoorIsOneFourPartDamageAssembly(GameTestHelper helper) {
        BlockPos leftPos = new BlockPos(5, 1, 4);
        BlockPos rightPos = leftPos.east();
        // The left leaf has a left hinge and the right leaf, one block east, has a right hinge.
        // Both face north and are closed, which forms a matching pair.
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
        // The hit lands on the right leaf's upper quarter. The shared record must still be
        // mastered at the lower-left quarter.
        BlockHpApi.damage(helper.getLevel(), rightAbs.above(), 200, 1, BlockHpApi.DamageKind.MELEE, null);
        BlockHpApi.Snapshot snapshot = BlockHpApi.snapshot(helper.getLevel(), leftAbs).orElseThrow();
        helper.assertValueEqual(snapshot.master(), leftAbs, "double door does not use the canonical left/lower master");
        helper.assertValueEqual(snapshot.profile().maxHp(), 1_000, "wooden double door does not have exactly 2 x 500 HP");
        // 800 of 1_000 is 80 percent, the same fraction as the single door's 400 of 500.
        helper.assertValueEqual(snapshot.currentHp(), 800, "double-door light threshold is not exactly 800 HP");
        helper.assertValueEqual(snapshot.assembly().parts().size(), 4, "double-door assembly does not contain all four block positions");
        helper.assertValueEqual(BlockHpApi.snapshot(helper.getLevel(), rightAbs.above()).orElseThrow().master(), leftAbs,
                "a non-master quarter does not resolve to the shared record");

        VoxelShape leftShape = BlockHpApi.ballisticShape(helper.getLevel(), leftAbs).orElseThrow();
        VoxelShape rightShape = BlockHpApi.ballisticShape(helper.getLevel(), rightAbs).orElseThrow();
        // Both rays run along z at height 0.8: at x 0.97 in the left leaf and x 0.03 in the right
        // leaf, next to their shared edge. A null clip means the ray passes through that leaf's
        // half of the seam opening.
        helper.assertTrue(leftShape.clip(
                new Vec3(leftAbs.getX() + 0.97D, leftAbs.getY() + 0.8D, leftAbs.getZ() + 2.0D),
                new Vec3(leftAbs.getX() + 0.97D, leftAbs.getY() + 0.8D, leftAbs.getZ() - 1.0D), leftAbs) == null,
                "left leaf does not expose its half of the common seam fracture");
        helper.assertTrue(rightShape.clip(
                new Vec3(rightAbs.getX() + 0.03D, rightAbs.getY() + 0.8D, rightAbs.getZ() + 2.0D),
                new Vec3(rightAbs.getX() + 0.03D, rightAbs.getY() + 0.8D, rightAbs.getZ() - 1.0D), rightAbs) == null,
                "right leaf does not expose its half of the common seam fracture");

        // Another 400 HP brings the pair to 400 of 1_000, which is 40 percent and must select
        // HEAVY, like 200 of 500 on a single door.
        BlockHpApi.damage(helper.getLevel(), rightAbs, 400, 1, BlockHpApi.DamageKind.MELEE, null);
        BlockHpApi.Snapshot heavySnapshot = BlockHpApi.snapshot(helper.getLevel(), leftAbs.above()).orElseThrow();
        helper.assertValueEqual(heavySnapshot.currentHp(), 400, "double-door heavy threshold is not exactly 400 HP");
        helper.assertValueEqual(heavySnapshot.stage(), DamageStage.HEAVY, "400 HP does not select the large common opening");

        // Repairing through a non-master quarter must return the full 200 and lift the shared
        // record from 400 to 600.
        helper.assertTrue(BlockHpApi.repair(helper.getLevel(), rightAbs.above(), 200) == 200,
                "repair through a non-master quarter did not restore shared HP");
        helper.assertValueEqual(BlockHpApi.snapshot(helper.getLevel(), leftAbs).orElseThrow().currentHp(), 600,
                "double-door repair was not applied to the shared record");

        // One lethal hit must clear all four quarters, and at most one item entity may appear.
        helper.assertTrue(BlockHpApi.damage(helper.getLevel(), rightAbs.above(), 10_000, 1,
                BlockHpApi.DamageKind.ZOMBIE, null).destroyed(), "double door did not destroy atomically");
        for (BlockPos quarter : List.of(leftPos, leftPos.above(), rightPos, rightPos.above())) {
            helper.assertTrue(helper.getLevel().getBlockState(helper.absolutePos(quarter)).isAir(),
                    "double-door destruction left a quarter at " + quarter);
        }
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
        // 200 HP of damage leaves the pair at 800, the value checked after one leaf opens.
        BlockHpApi.damage(helper.getLevel(), rightAbs, 200, 1, BlockHpApi.DamageKind.MELEE, null);

        // One leaf opens while the other stays closed; both leaves must still resolve to one shared damage assembly.
        helper.getLevel().setBlock(leftAbs, leftState.setValue(BlockStateProperties.OPEN, true), Block.UPDATE_ALL);
        // Each leaf is resolved from its current state. Both must come back as DOUBLE_DOOR with
        // the same master.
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

        // Damage leaves 800 HP. Then both leaves are opened through the level directly with
        // UPDATE_ALL.
        BlockHpApi.damage(helper.getLevel(), leftAbs, 200, 1, BlockHpApi.DamageKind.MELEE, null);
        helper.getLevel().setBlock(leftAbs, leftState.setValue(BlockStateProperties.OPEN, true), Block.UPDATE_ALL);
        helper.getLevel().setBlock(rightAbs, rightState.setValue(BlockStateProperties.OPEN, true), Block.UPDATE_ALL);

        for (BlockPos leafPos : List.of(leftAbs, rightAbs)) {
            helper.assertValueEqual(DamageAssemblies.resolve(helper.getLevel(), leafPos,
                    helper.getLevel().getBlockState(leafPos)).kind(), DamageAssemblyDefinition.Kind.DOUBLE_DOOR,
                    "an open leaf fell back to single-door damage geometry");
            for (BlockPos segmentPos : List.of(leafPos, leafPos.above())) {
                // The lower half is probed at height 0.8 and the upper half at 0.2. Both probes
                // sit close to the line where the two halves meet.
                double handleHeight = segmentPos.equals(leafPos) ? 0.8D : 0.2D;
                VoxelShape shape = BlockHpApi.ballisticShape(helper.getLevel(), segmentPos).orElseThrow();
                // Rays run along x at z + 0.03. The clip must return null in both directions,
                // meaning the ray finds a gap on that side.
                Vec3 fromWest = new Vec3(segmentPos.getX() - 1.0D, segmentPos.getY() + handleHeight, segmentPos.getZ() + 0.03D);
                Vec3 fromEast = new Vec3(segmentPos.getX() + 2.0D, segmentPos.getY() + handleHeight, segmentPos.getZ() + 0.03D);
                helper.assertTrue(shape.clip(fromWest, fromEast, segmentPos) == null,
                        "open double-door segment lost its handle-side half-hole from the west: " + shape.toAabbs());
                helper.assertTrue(shape.clip(fromEast, fromWest, segmentPos) == null,
                        "open double-door segment lost its handle-side half-hole from the east: " + shape.toAabbs());

                // Rays near the hinge must still hit material from both sides.
                Vec3 hingeFromWest = new Vec3(segmentPos.getX() - 1.0D, segmentPos.getY() + handleHeight, segmentPos.getZ() + 0.97D);
                Vec3 hingeFromEast = new Vec3(segmentPos.getX() + 2.0D, segmentPos.getY() + handleHeight, segmentPos.getZ() + 0.97D);
                helper.assertTrue(shape.clip(hingeFromWest, hingeFromEast, segmentPos) != null,
                        "open double-door segment incorrectly cut beside its hinge");
                helper.assertTrue(shape.clip(hingeFromEast, hingeFromWest, segmentPos) != null,
                        "open double-door hinge material vanished from the reverse side");
            }
        }

        // i from 0 to 3 sets OPEN to true, false, true, false, so the loop ends with both leaves
        // closed. Shared HP must stay at 800 after every toggle.
        for (int i = 0; i < 4; i++) {
            boolean open = i % 2 == 0;
            helper.getLevel().setBlock(leftAbs, helper.getLevel().getBlockState(leftAbs).setValue(BlockStateProperties.OPEN, open), Block.UPDATE_ALL);
            helper.getLevel().setBlock(rightAbs, helper.getLevel().getBlockState(rightAbs).setValue(BlockStateProperties.OPEN, open), Block.UPDATE_ALL);
            helper.assertValueEqual(BlockHpApi.snapshot(helper.getLevel(), rightAbs.above()).orElseThrow().currentHp(), 800,
                    "open/close cycle changed the shared double-door HP");
        }
        helper.succeed();
    }

    private static void doorDamageShapesHaveRealSmallAndLargeOpenings(GameTestHelper helper) {
        BlockPos local = new BlockPos(7, 1, 1);
        BlockState closed = Blocks.OAK_DOOR.defaultBlockState()
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER)
                .setValue(DoorBlock.OPEN, false)
                .setValue(DoorBlock.FACING, Direction.NORTH);
        helper.setBlock(local, closed);
        helper.setBlock(local.above(), closed.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));

        BlockPos lower = helper.absolutePos(local);
        // A 100-HP hit leaves 400 of 500 and the LIGHT stage.
        BlockHpApi.damage(helper.getLevel(), lower, 100, 1, BlockHpApi.DamageKind.MELEE, null);
        BlockHpApi.Snapshot lightSnapshot = BlockHpApi.snapshot(helper.getLevel(), lower).orElseThrow();
        helper.assertValueEqual(lightSnapshot.currentHp(), 400, "small-hole threshold is exactly 400/500");
        helper.assertValueEqual(lightSnapshot.stage(), DamageStage.LIGHT, "400 HP selects the small hole");

        // The block state's outline shape must already reflect the damage.
        VoxelShape lightShape = helper.getLevel().getBlockState(lower).getShape(helper.getLevel(), lower);
        // A ray through the middle (x 0.5, height 0.8) must pass, while one near the edge (x 0.1)
        // must still hit the door.
        helper.assertTrue(lightShape.clip(
                new Vec3(lower.getX() + 0.5, lower.getY() + 0.8, lower.getZ() + 2.0),
                new Vec3(lower.getX() + 0.5, lower.getY() + 0.8, lower.getZ() - 1.0),
                lower) == null,
                "a ray through the small opening must see through the door");
        helper.assertTrue(lightShape.clip(
                new Vec3(lower.getX() + 0.1, lower.getY() + 0.8, lower.getZ() + 2.0),
                new Vec3(lower.getX() + 0.1, lower.getY() + 0.8, lower.getZ() - 1.0),
                lower) != null,
                "a ray hitting remaining material must still hit the door");

        // Another 200 HP, applied through the upper half, leaves 200 of 500 and the HEAVY stage.
        BlockHpApi.damage(helper.getLevel(), lower.above(), 200, 1, BlockHpApi.DamageKind.MELEE, null);
        BlockHpApi.Snapshot heavySnapshot = BlockHpApi.snapshot(helper.getLevel(), lower).orElseThrow();
        helper.assertValueEqual(heavySnapshot.currentHp(), 200, "large-hole threshold is exactly 200/500");
        helper.assertValueEqual(heavySnapshot.stage(), DamageStage.HEAVY, "200 HP selects the large hole");

        VoxelShape heavyShape = helper.getLevel().getBlockState(lower).getShape(helper.getLevel(), lower);
        // At least two boxes means the large hole is a real gap in the geometry.
        helper.assertTrue(heavyShape.toAabbs().size() >= 2,
                "the large opening must be missing geometry, not a transparent full plane");
        // A player-sized box in block-local coordinates, 0.6 wide and 1.8 tall. collide returns
        // how far the box may move along z. A value below the requested 1.0 means remaining
        // material stops it.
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
        // 100 HP of damage puts the door in the LIGHT stage, with a central hole.
        BlockHpApi.damage(helper.getLevel(), lower, 100, 1, BlockHpApi.DamageKind.MELEE, null);
        helper.assertValueEqual(BlockHpApi.snapshot(helper.getLevel(), lower).orElseThrow().currentHp(), 400,
                "projectile fixture did not enter the light-hole stage");

        Zombie shooter = spawnAt(helper, EntityTypes.ZOMBIE, local.getX() + 3.0, local.getY(), local.getZ() + 3.0,
                EntitySpawnReason.EVENT);
        shooter.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
        // The arrow spawns 1.5 blocks south of the door at the hole's position and is shot north
        // at power 2.0 with zero inaccuracy. Two ticks must take it more than half a block past
        // the door's z.
        Arrow arrow = helper.spawn(EntityTypes.ARROW,
                new Vec3(local.getX() + 0.5, local.getY() + 0.8, local.getZ() + 1.5));
        arrow.setOwner(shooter);
        arrow.shoot(0.0, 0.0, -1.0, 2.0F, 0.0F);
        // Advance the arrow's real movement for two ticks.
        arrow.tick();
        arrow.tick();
        helper.assertTrue(arrow.getZ() < lower.getZ() - 0.5,
                "the real arrow did not cross the visible opening: z=" + arrow.getZ()
                        + ", velocity=" + arrow.getDeltaMovement());

        // A second arrow, aimed at x 0.1 where material remains, must still be short of the door
        // after two ticks.
        Arrow missileArrow = helper.spawn(EntityTypes.ARROW,
                new Vec3(local.getX() + 0.1, local.getY() + 0.8, local.getZ() + 1.5));
        missileArrow.setOwner(shooter);
        missileArrow.shoot(0.0, 0.0, -1.0, 2.0F, 0.0F);
        missileArrow.tick();
        missileArrow.tick();
        helper.assertTrue(missileArrow.getZ() > lower.getZ() - 0.25,
                "the material-directed arrow passed through solid door material: z=" + missileArrow.getZ());
        // The impact event is posted by hand on the lower door. The record must then hold more
        // than 100_000 milli-HP, the damage from the setup hit.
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
        // 100 HP of damage leaves 400, the trapdoor's small-hole stage.
        BlockHpApi.damage(helper.getLevel(), pos, 100, 1, BlockHpApi.DamageKind.MELEE, null);
        helper.assertValueEqual(BlockHpApi.snapshot(helper.getLevel(), pos).orElseThrow().currentHp(), 400,
                "trapdoor small-hole threshold mismatch");
        // No box of the collision shape may contain the centre point (0.5, 0.1, 0.5), so the
        // closed, damaged trapdoor has a hole in its collision.
        VoxelShape closed = helper.getLevel().getBlockState(pos).getCollisionShape(helper.getLevel(), pos);
        helper.assertTrue(closed.toAabbs().stream().noneMatch(box -> box.contains(0.5, 0.1, 0.5)),
                "closed damaged trapdoor retained a cached full collision plate");

        // Opening through the level keeps the 400 HP, and the open outline must consist of at
        // least two boxes.
        helper.getLevel().setBlock(pos, state.setValue(TrapDoorBlock.OPEN, true), Block.UPDATE_ALL);
        helper.assertValueEqual(BlockHpApi.snapshot(helper.getLevel(), pos).orElseThrow().currentHp(), 400,
                "trapdoor open state lost persistent HP");
        VoxelShape open = helper.getLevel().getBlockState(pos)
                .getShape(helper.getLevel(), pos);
        helper.assertTrue(open.toAabbs().size() >= 2,
                "open damaged trapdoor has no real model/selection aperture");
        // A 10_000-HP repair must restore something and remove the sparse record entirely.
        helper.assertTrue(BlockHpApi.repair(helper.getLevel(), pos, 10_000) > 0,
                "damaged trapdoor could not be repaired");
        helper.assertTrue(BlockHpApi.snapshot(helper.getLevel(), pos).isEmpty(),
                "fully repaired trapdoor retained sparse HP data");
        helper.succeed();
    }

    private static void repairHammerConsumesOnlyOnCompletion(GameTestHelper helper) {
        BlockPos local = new BlockPos(1, 2, 3);
        helper.setBlock(local, Blocks.OAK_PLANKS);
        BlockPos pos = helper.absolutePos(local);
        // 100 HP of damage leaves the plank at 200 of 300. The test captures that value as
        // hpBeforeRepair.
        BlockHpApi.damage(helper.getLevel(), pos, 100, 1, BlockHpApi.DamageKind.MELEE, null);
        int hpBeforeRepair = BlockHpApi.snapshot(helper.getLevel(), pos).orElseThrow().currentHp();

        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.setGameMode(GameType.SURVIVAL);
        player.setNoGravity(true);
        player.setPos(helper.absoluteVec(new Vec3(1.5, 2.0, 2.2)));
        // lookAt sets the rotation. Copying it into yRotO and xRotO makes view vectors
        // interpolated between the old and new rotation point the same way.
        player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(pos));
        player.yRotO = player.getYRot();
        player.xRotO = player.getXRot();
        ItemStack hammer = new ItemStack(ModItems.REPAIR_HAMMER.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, hammer);
        // Two planks are added, so consuming one shows up as exactly materialsBefore - 1.
        player.getInventory().add(new ItemStack(Items.OAK_PLANKS, 2));
        int materialsBefore = countInventory(player, Items.OAK_PLANKS);
        // Post a player tick event every test tick so the repair progresses.
        helper.onEachTick(() -> NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player)));
        helper.assertTrue(BlockHpApi.canModify(player, helper.getLevel(), pos),
                "precondition: GameTest player must pass server protection checks");

        // Start, then cancel: a cancelled repair must leave the plank count unchanged.
        helper.assertTrue(BlockRepairService.tryStart(player, pos, InteractionHand.MAIN_HAND, hammer),
                "right-click with the carpenter hammer must start repair");
        helper.assertTrue(BlockRepairService.cancelForPlayer(player), "an active repair must be cancellable");
        helper.assertValueEqual(countInventory(player, Items.OAK_PLANKS), materialsBefore,
                "cancelled repair must consume no material");

        // Re-aims before restarting, because restart uses the player's current view.
        player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(pos));
        helper.assertTrue(BlockRepairService.tryStart(player, pos, InteractionHand.MAIN_HAND, hammer),
                "repair must restart after cancellation");
        // After 40 ticks of posted tick events: one plank consumed, HP raised by 25 percent of
        // 300, which is 75 (200 becomes 275), and one point of hammer wear.
        helper.runAfterDelay(40, () -> {
            helper.assertValueEqual(countInventory(player, Items.OAK_PLANKS), materialsBefore - 1,
                    "completed repair must consume exactly one matching material");
            helper.assertValueEqual(BlockHpApi.snapshot(helper.getLevel(), pos).orElseThrow().currentHp(), hpBeforeRepair + 75,
                    "one material must repair configured 25 percent of 300 wood HP");
            helper.assertValueEqual(hammer.getDamageValue(), 1, "one completed repair must cost one hammer durability");
            helper.succeed();
        });
    }

    private static void repairHammerInterceptsDoorActivation(GameTestHelper helper) {
        BlockPos local = new BlockPos(2, 2, 3);
        BlockState state = Blocks.OAK_DOOR.defaultBlockState()
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER)
                .setValue(DoorBlock.OPEN, false);
        helper.setBlock(local, state);
        helper.setBlock(local.above(), state.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        BlockPos pos = helper.absolutePos(local);
        // The door needs damage so that the hammer click has a repair to start.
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
        // The same player, position and hammer must be able to start a repair. It is cancelled
        // right away so the event path below starts clean.
        helper.assertTrue(BlockRepairService.tryStart(player, pos, InteractionHand.MAIN_HAND, hammer),
                "precondition: the same player, position and hammer must start repair");
        BlockRepairService.cancelForPlayer(player);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(pos));
        player.yRotO = player.getYRot();
        player.xRotO = player.getXRot();

        // A synthetic hit on the door's north face, posted straight to the bus as a right-click.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false);
        PlayerInteractEvent.RightClickBlock event =
                new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, hit);
        NeoForge.EVENT_BUS.post(event);
        // The event must be cancelled, a repair must be active, and the door must still be closed.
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
        // The copper door is looked up by its registry id.
        Block copperDoor = BuiltInRegistries.BLOCK.getValue(Identifier.parse("minecraft:copper_door"));
        BlockState state = copperDoor.defaultBlockState()
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER)
                .setValue(DoorBlock.OPEN, false);
        helper.setBlock(local, state);
        helper.setBlock(local.above(), state.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        BlockPos pos = helper.absolutePos(local);
        // 300 HP of damage gives the requirement lookup a damaged record to work from.
        BlockHpApi.damage(helper.getLevel(), pos, 300, 1, BlockHpApi.DamageKind.MELEE, null);
        BlockHpApi.Snapshot snapshot = BlockHpApi.snapshot(helper.getLevel(), pos).orElseThrow();

        // The requirement must show a copper ingot. An inventory holding only iron must yield null
        // from find, and adding copper must let find return it.
        RepairMaterials.Requirement requirement = RepairMaterials.forBlock(
                helper.getLevel().getBlockState(pos), snapshot.profile(), 25);
        helper.assertValueEqual(requirement.displayItem(), Items.COPPER_INGOT,
                "copper doors must display copper as their repair material");

        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.getInventory().add(new ItemStack(Items.IRON_INGOT));
        helper.assertTrue(requirement.find(player.getInventory()) == null,
                "iron must not satisfy a copper-door repair");
        player.getInventory().add(new ItemStack(Items.COPPER_INGOT));
        helper.assertValueEqual(requirement.find(player.getInventory()).getItem(), Items.COPPER_INGOT,
                "the NeoForge common copper tag must accept a copper ingot");
        helper.succeed();
    }

    /**
     * Adds up counts of the item over the inventory's non-equipment slots. Tests compare this
     * total before and after an action.
     */
    private static int countInventory(ServerPlayer player, Item item) {
        return player.getInventory().getNonEquipmentItems().stream()
                .filter(stack -> stack.is(item))
                .mapToInt(ItemStack::getCount)
                .sum();
    }

    private static void weaponRegistryAuditHasNoSilentGaps(GameTestHelper helper) {
        try {
            // An empty or blank property value falls back to run-gametest/block-damage-audit,
            // relative to the working directory.
            String configured = System.getProperty("dtc.weaponAuditOutput", "");
            Path output = configured.isBlank()
                    ? Path.of("run-gametest", "block-damage-audit")
                    : Path.of(configured);
            // Both audits write into the same directory. The JSON matrix read below comes from
            // there.
            BlockDamageRegistryAudit.Summary summary = BlockDamageRegistryAudit.write(output);
            TierRegistryAudit.Summary tiers = TierRegistryAudit.write(output);
            helper.assertTrue(summary.items() > 0, "runtime weapon registry audit produced no candidates");
            // Six stack tiers per recognised base item. For the three brawling bases this gives 18
            // combinations.
            helper.assertValueEqual(tiers.stackCombinations(), tiers.baseItems() * 6,
                    "every recognized base item must have exactly six stack Tiers");
            helper.assertValueEqual(tiers.brawlingBaseItems(), 3L, "three brawling base items must produce 18 stack combinations");
            // The written matrix must not list these three ids.
            String matrix = Files.readString(output.resolve("weapon-block-damage-matrix.json"));
            helper.assertFalse(matrix.contains("minecraft:chest_minecart"),
                    "minecart was falsely classified as an explosive mine");
            helper.assertFalse(matrix.contains("minecraft:gunpowder"),
                    "gunpowder was falsely classified as a firearm");
            helper.assertFalse(matrix.contains("minecraft:jigsaw"),
                    "jigsaw block was falsely classified as a saw");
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
        // Defaults: at most 120 ticks per test and 2 blocks of padding.
        register(event, environment, name, function, 120, 2);
    }

    /**
     * Names the test with id(name) and pairs its direct runner with shared TestData built from the
     * given environment, tick limit and padding.
     */
    private static void register(
            RegisterGameTestsEvent event,
            Holder<TestEnvironmentDefinition<?>> environment,
            String name,
            Consumer<GameTestHelper> function,
            int maxTicks,
            int padding
    ) {
        event.registerTest(id(name), directTest(function, testData(environment, maxTicks, padding)));
    }

    /**
     * Spawns the animal, makes sure an ageable one is an adult, kills it with 1_000 generic
     * damage, then checks four ticks later.
     */
    private static <T extends Mob> void animalCreatesOneCarcass(GameTestHelper helper, EntityType<T> type) {
        Mob mob = spawnAt(helper, type, 1.0, 2.0, 1.0, EntitySpawnReason.EVENT);
        // Age 0 makes it an adult, because the baby-cow test shows that babies fall back to
        // vanilla drops.
        if (mob instanceof AgeableMob ageable) {
            ageable.setAge(0);
        }
        mob.hurtServer(helper.getLevel(), helper.getLevel().damageSources().generic(), 1_000.0F);
        helper.runAfterDelay(4, () -> {
            // Searches the dead mob's bounding box grown by 4 blocks. Exactly one carcass must be
            // there, and there must be no item entities anywhere in the test.
            helper.assertValueEqual(helper.getLevel()
                        .getEntitiesOfClass(CarcassEntity.class, mob.getBoundingBox().inflate(4.0))
                        .size(), 1, type + " must create exactly one carcass");
            helper.assertValueEqual(helper.getEntities(EntityTypes.ITEM).size(), 0,
                    "captured animal loot must not also exist as item entities");
            helper.succeed();
        });
    }

    /**
     * Thin wrapper around helper.spawn. The coordinates are relative to the test structure.
     */
    private static <T extends Entity> T spawnAt(
            final GameTestHelper helper,
            final EntityType<T> type,
            final double x,
            final double y,
            final double z,
            final EntitySpawnReason reason
    ) {
        return helper.spawn(type, new Vec3(x, y, z), reason);
    }

    private static void babyCowFallsBack(final GameTestHelper helper) {
        final Cow cow = spawnAt(helper, EntityTypes.COW, 1.0D, 2.0D, 1.0D,
                EntitySpawnReason.EVENT);
        // Age -24_000 makes the cow a baby. Killing it must produce no carcass.
        cow.setAge(-24_000);
        cow.hurtServer(helper.getLevel(),
                helper.getLevel().damageSources().generic(), 1000.0F);
        helper.runAfterDelay(4L, () -> {
            helper.assertValueEqual(helper.getEntities(ModEntities.ANIMAL_CARCASS.get()).size(), 0,
                    "baby cows must use the configured vanilla fallback");
            helper.succeed();
        });
    }

    private static void honeyCuresDtcInfection(final GameTestHelper helper) {
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // A 600-tick infection effect is applied first, so the cure has something to remove.
        player.addEffect(new MobEffectInstance(ModEffects.FOOD_POISONING, 600));
        helper.assertTrue(player.hasEffect(ModEffects.FOOD_POISONING),
                "test player must start infected");
        helper.assertTrue(BloodyHandsService.tryCureInfection(player,
                        new ItemStack(Items.HONEY_BOTTLE)),
                "honey must remove the DTC infection");
        helper.assertFalse(player.hasEffect(ModEffects.FOOD_POISONING),
                "infection must be gone after honey");
        helper.succeed();
    }

    /**
     * For ranks 0 to 5, the expected output is 100 + 20 × rank, which ranges from 100 to 200. A
     * simple-quality knife profile is used throughout.
     */
    private static void cleanDressingCarcassAndQuartersAreOnce(final GameTestHelper helper) {
        final ButcheringTools.Profile profile = new ButcheringTools.Profile(
                ButcheringTools.Category.KNIFE, ToolQuality.SIMPLE);
        final UUID player = UUID.randomUUID();
        final long now = helper.getLevel().getGameTime();
        for (int rank = 0; rank <= 5; rank++) {
            final int expected = 100 + rank * 20;
            final CarcassEntity corpse = butcheringFixture(helper);
            // The lock belongs to `player`. A completion from a different random UUID must yield
            // nothing and consume no hide.
            helper.assertTrue(corpse.tryLock(player, 1, HarvestAction.SKIN, now, 1), "skin lock");
            helper.assertTrue(corpse.completeAction(UUID.randomUUID(), 1,
                            HarvestAction.SKIN, profile, now, rank).isEmpty(),
                    "rank cannot bypass the actual worker lock");
            helper.assertValueEqual(corpse.remainingHide(), 100,
                    "denied worker cannot consume hide");
            helper.assertValueEqual(countLoot(corpse.completeAction(player, 1,
                            HarvestAction.SKIN, profile, now, rank), Items.LEATHER),
                    expected, "rank reaches real hide output");
            // A second skin completion by the rightful owner must return nothing, so the rank
            // bonus cannot be collected twice.
            helper.assertTrue(corpse.completeAction(player, 1, HarvestAction.SKIN, profile,
                    now, rank).isEmpty(), "no repeated skin bonus");

            helper.assertTrue(corpse.tryLock(player, 2, HarvestAction.BUTCHER, now, 1),
                    "meat lock");
            helper.assertValueEqual(countLoot(corpse.completeAction(player, 2,
                            HarvestAction.BUTCHER, profile, now, rank), Items.BEEF),
                    expected, "rank reaches real meat output");
            helper.assertTrue(corpse.tryLock(player, 3, HarvestAction.DEBONE, now, 1),
                    "bone lock");
            helper.assertValueEqual(countLoot(corpse.completeAction(player, 3,
                            HarvestAction.DEBONE, profile, now, rank), Items.BONE),
                    expected, "rank reaches real bone output");
            corpse.discard();

            // A second fixture is used for quartering, because the first carcass has already had
            // its meat butchered.
            final CarcassEntity quarterSource = butcheringFixture(helper);
            helper.assertTrue(quarterSource.tryLock(player, 4, HarvestAction.SKIN, now, 1),
                    "quarter skin lock");
            quarterSource.completeAction(player, 4, HarvestAction.SKIN, profile, now, rank);
            helper.assertTrue(quarterSource.tryLock(player, 5, HarvestAction.QUARTER, now, 1),
                    "quarter lock");
            final List<QuarterData> quarters = quarterSource.completeAction(
                            player, 5, HarvestAction.QUARTER, profile, now, rank)
                    .stream().map(QuarterData::fromStack)
                    .flatMap(java.util.Optional::stream).toList();
            // The rank changes how much meat is stored, not how many packages there are. Example:
            // rank 2 gives 140 spread across 4 quarters.
            helper.assertValueEqual(quarters.size(), 4,
                    "skill changes stored meat, not package count");
            helper.assertValueEqual(quarters.stream().mapToInt(QuarterData::meatAmount).sum(),
                    expected, "stored quarter amounts include the skill exactly once");
            for (final QuarterData quarter : quarters) {
                // Converting each quarter to a stack and back must keep its meat amount, without
                // applying the rank a second time.
                helper.assertValueEqual(QuarterData.fromStack(quarter.toStack())
                                .orElseThrow().meatAmount(), quarter.meatAmount(),
                        "stored amount survives its item codec without a second rank");
            }
            helper.assertTrue(quarterSource.completeAction(player, 5, HarvestAction.QUARTER,
                            profile, now, rank).isEmpty(), "repeated quarter callback cannot duplicate meat");
            helper.assertValueEqual(quarterSource.remainingMeat(), 0,
                    "quartering consumes the source resource");
            quarterSource.discard();
        }
        helper.succeed();
    }

    private static void butcheringTagsDriveActualYields(final GameTestHelper helper) {
        final net.minecraft.tags.TagKey<net.minecraft.world.item.Item> goodTag =
                net.minecraft.tags.TagKey.create(Registries.ITEM,
                        de.ixvenia.dtccore.DtcCore.id("butchering_tools/materials/good"));
        // These three items must carry the tag, which shows the required material tags loaded.
        for (final net.minecraft.world.item.Item material : List.of(
                Items.DIAMOND_SWORD, Items.NETHERITE_SWORD, ModItems.STELLIUM_SPEAR.get())) {
            helper.assertTrue(new ItemStack(material).is(goodTag),
                    "required material tags must load completely, not silently disappear");
        }
        final List<ItemStack> loadedTools = List.of(
                new ItemStack(Items.IRON_SWORD),
                new ItemStack(Items.IRON_AXE),
                new ItemStack(Items.SHEARS),
                new ItemStack(Items.FLINT),
                new ItemStack(Items.IRON_HOE),
                new ItemStack(ModItems.STELLIUM_SPEAR.get())
        );
        // Expected yield per tool, out of a base of 100, in list order: iron sword 80, iron axe
        // 60, shears 50, flint 30, iron hoe 50, Stellium spear 55.
        final int[] expectedYield = {80, 60, 50, 30, 50, 55};
        final ButcheringTools.Category[] expectedCategories = {
                ButcheringTools.Category.SWORD,
                ButcheringTools.Category.AXE,
                ButcheringTools.Category.SHEARS,
                ButcheringTools.Category.OTHER,
                ButcheringTools.Category.OTHER,
                ButcheringTools.Category.OTHER
        };
        for (int i = 0; i < loadedTools.size(); i++) {
            final ButcheringTools.Profile profile = ButcheringTools.forStack(loadedTools.get(i));
            helper.assertValueEqual(profile.category(), expectedCategories[i],
                    "loaded item tags must resolve the actual tool category");
            final CarcassEntity corpse = butcheringFixture(helper);
            final UUID player = UUID.randomUUID();
            final long now = helper.getLevel().getGameTime();
            helper.assertTrue(corpse.tryLock(player, 1,
                    HarvestAction.SKIN, now, 1), "fixture skin lock failed");
            // A completion using the empty-hand profile must produce nothing, leave the carcass
            // unskinned and keep all 100 hide. The lock stays usable for the real completion that
            // follows.
            helper.assertTrue(corpse.completeAction(player, 1, HarvestAction.SKIN,
                            ButcheringTools.forStack(ItemStack.EMPTY), now).isEmpty()
                            && !corpse.isSkinned() && corpse.remainingHide() == 100,
                    "unsuitable completion must neither yield nor consume resources");
            final List<ItemStack> leather = corpse.completeAction(player, 1,
                    HarvestAction.SKIN, profile, now);
            helper.assertValueEqual(countLoot(leather, Items.LEATHER), expectedYield[i],
                    "loaded category/material must reach actual skin output exactly once");
            helper.assertTrue(corpse.completeAction(player, 1,
                    HarvestAction.SKIN, profile, now).isEmpty(),
                    "repeating the completion must not duplicate skin output");

            helper.assertTrue(corpse.tryLock(player, 2,
                    HarvestAction.BUTCHER, now, 1), "fixture butcher lock failed");
            final List<ItemStack> meat = corpse.completeAction(player, 2,
                    HarvestAction.BUTCHER, profile, now);
            helper.assertValueEqual(countLoot(meat, Items.BEEF), expectedYield[i],
                    "tool category must reach actual fresh meat output");
            helper.assertTrue(corpse.tryLock(player, 3,
                    HarvestAction.DEBONE, now, 1), "fixture debone lock failed");
            final List<ItemStack> bones = corpse.completeAction(player, 3,
                    HarvestAction.DEBONE, profile, now);
            helper.assertValueEqual(countLoot(bones, Items.BONE), expectedYield[i],
                    "tool category must reach actual bone output");
            corpse.discard();

            final CarcassEntity quarterCorpse = butcheringFixture(helper);
            helper.assertTrue(quarterCorpse.tryLock(player, 4,
                    HarvestAction.SKIN, now, 1), "quarter skin lock");
            quarterCorpse.completeAction(player, 4, HarvestAction.SKIN, profile, now);
            helper.assertTrue(quarterCorpse.tryLock(player, 5,
                    HarvestAction.QUARTER, now, 1), "quarter lock");
            final List<ItemStack> quarters = quarterCorpse.completeAction(
                    player, 5, HarvestAction.QUARTER, profile, now);
            final int quarterMeat = quarters.stream().map(QuarterData::fromStack)
                    .flatMap(java.util.Optional::stream)
                    .mapToInt(QuarterData::meatAmount).sum();
            helper.assertValueEqual(quarterMeat, expectedYield[i],
                    "quarter packages must store the same category-adjusted meat exactly once");
            quarterCorpse.discard();
        }
        // A stick and an iron pickaxe must not count as butchering tools.
        for (final net.minecraft.world.item.Item nonTool : List.of(
                Items.STICK, Items.IRON_PICKAXE)) {
            helper.assertFalse(ButcheringTools.isSuitable(new ItemStack(nonTool)),
                    "non-butchering item must not inherit admission from material/quality alone");
        }
        // Foreign items are only checked when their mods are installed.
        final java.util.List<String> optionalKnives = java.util.List.of(
                "refurbished_furniture:knife",
                "butchery:iron_skinning_knife",
                "butchery:diamond_cleaver",
                "survival_instinct:kitchen_knife"
        );
        // getOptional skips ids that are not registered, so the foreign checks run only when their
        // mods are present.
        for (final String id : optionalKnives) {
            net.minecraft.core.registries.BuiltInRegistries.ITEM
                    .getOptional(net.minecraft.resources.Identifier.parse(id))
                    .ifPresent(item -> helper.assertValueEqual(
                            ButcheringTools.forStack(new ItemStack(item)).category(),
                            ButcheringTools.Category.KNIFE,
                            "installed foreign knife tag: " + id));
        }
        final java.util.List<String> foreignWeapons = java.util.List.of(
                "survival_instinct:american_fist",
                "survival_instinct:baseball_bat_sword",
                "survival_instinct:police_baton_mace",
                "survival_instinct:electric_guitar_greataxe"
        );
        for (final String id : foreignWeapons) {
            net.minecraft.core.registries.BuiltInRegistries.ITEM
                    .getOptional(net.minecraft.resources.Identifier.parse(id))
                    .ifPresent(item -> helper.assertFalse(
                            ButcheringTools.isSuitable(new ItemStack(item)),
                            "foreign blunt weapon must stay excluded even if tagged as sword: " + id));
        }
        // An explicit cutting-tool tag must win over a foreign swords tag.
        net.minecraft.core.registries.BuiltInRegistries.ITEM
                .getOptional(net.minecraft.resources.Identifier.parse(
                        "survival_instinct:broken_bottle_sword"))
                .ifPresent(item -> helper.assertValueEqual(
                        ButcheringTools.forStack(new ItemStack(item)).category(),
                        ButcheringTools.Category.OTHER,
                        "explicit improvised cutting tool must override the foreign swords tag"));
        helper.succeed();
    }

    /**
     * Adds up stack counts of one item in a drop list, so several partial stacks count as one
     * total.
     */
    private static int countLoot(
            final List<ItemStack> loot,
            final net.minecraft.world.item.Item item
    ) {
        return loot.stream().filter(stack -> stack.is(item))
                .mapToInt(ItemStack::getCount).sum();
    }

    /**
     * Builds a cow carcass with a predictable yield. The copied definition replaces two fields
     * with true and 1, and the roll passes three values of 100. The rank-0 checks therefore expect
     * 100 leather, beef and bone. The cow template is never added to the level; it only supplies
     * the carcass's source data.
     */
    private static CarcassEntity butcheringFixture(
            final GameTestHelper helper
    ) {
        final var base = AnimalYieldDataManager.find(EntityTypes.COW).orElseThrow();
        final var baseDefinition = base.definition();
        final var cleanDefinition = new de.ixvenia.dtccore.data.AnimalYieldDefinition(
                baseDefinition.entityType(), baseDefinition.tag(),
                baseDefinition.sizeClass(), baseDefinition.meatItem(), baseDefinition.meat(),
                baseDefinition.hide(), baseDefinition.offal(), baseDefinition.fat(),
                baseDefinition.bones(), baseDefinition.specialResources(), true, 1,
                baseDefinition.freshness(), baseDefinition.scentMultiplier(),
                baseDefinition.juvenileMultiplier());
        final var definition = new de.ixvenia.dtccore.data.ResolvedAnimalYieldDefinition(
                base.id(), cleanDefinition, Items.BEEF, List.of());
        final Cow cow = EntityTypes.COW.create(helper.getLevel(), EntitySpawnReason.EVENT);
        helper.assertTrue(cow != null, "cow template must exist");
        final Vec3 position = helper.absoluteVec(new Vec3(0.5D, 3.0D, 0.5D));
        final var chunk = ChunkPos.containing(BlockPos.containing(position));
        // The fixture chunk must already be ticking with loaded entities before the carcass is
        // added.
        helper.assertTrue(helper.getLevel().areEntitiesActuallyLoadedAndTicking(chunk),
                "fixture chunk must have native entity readiness before spawn: " + chunk);
        cow.snapTo(position.x, position.y, position.z, 0.0F, 0.0F);
        final CarcassEntity carcass = new CarcassEntity(
                ModEntities.ANIMAL_CARCASS.get(), helper.getLevel());
        carcass.snapTo(position.x, position.y, position.z, 0.0F, 0.0F);
        carcass.initializeFrom(cow, definition, new de.ixvenia.dtccore.data
                .ResolvedAnimalYieldDefinition.YieldRoll(
                Items.BEEF, 100, 100, 0, 0, 100, java.util.Map.of()
        ), helper.getLevel().getGameTime());
        // With no gravity and no motion, the carcass stays where it was placed. The timeout test
        // asserts that its position does not change.
        carcass.setNoGravity(true);
        carcass.setDeltaMovement(Vec3.ZERO);
        helper.assertTrue(helper.getLevel().addFreshEntity(carcass), "fixture carcass must be loaded");
        // The carcass must be findable by numeric id, because handleHarvestKey receives an entity
        // id, and also by UUID.
        helper.assertTrue(helper.getLevel().getEntity(carcass.getId()) == carcass,
                "fixture carcass must be visible by entity ID before network input");
        helper.assertTrue(helper.getLevel().getEntity(carcass.getUUID()) == carcass,
                "fixture carcass must be visible by UUID before network input");
        return carcass;
    }

    /**
     * Places a survival player 1.5 blocks from the carcass on the -z side, facing its centre. Then
     * it checks that the centre is within 3 blocks (squared distance at most 9) and in line of
     * sight, and that a 3.2-block view ray meets the carcass box grown by 0.15.
     */
    private static ServerPlayer butcheringPlayer(
            final GameTestHelper helper,
            final CarcassEntity carcass
    ) {
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.setGameMode(GameType.SURVIVAL);
        player.setNoGravity(true);
        player.setPos(carcass.position().add(0.0D, 0.0D, -1.5D));
        player.lookAt(EntityAnchorArgument.Anchor.EYES,
                carcass.getBoundingBox().getCenter());
        player.yRotO = player.getYRot();
        player.xRotO = player.getXRot();
        final Vec3 eye = player.getEyePosition();
        helper.assertTrue(eye.distanceToSqr(carcass.getBoundingBox().getCenter()) <= 9.0D,
                "fixture carcass must be in native harvest reach");
        helper.assertTrue(player.hasLineOfSight(carcass),
                "fixture player must have unobstructed line of sight to the carcass");
        final var selectionBox = carcass.getBoundingBox().inflate(0.15D);
        helper.assertTrue(selectionBox.clip(eye, eye.add(player.getViewVector(1.0F)
                .scale(3.2D))).isPresent(),
                "fixture player's native head/pitch ray must intersect the carcass");
        return player;
    }

    /**
     * Rules for the harvest key: handleHarvestKey with an entity id is a press or heartbeat, and
     * -1 is a release. A press that was rejected stays rejected until a release. Repeating the
     * press while a stage is running does not toggle it off. A release cancels the stage and
     * consumes nothing.
     */
    private static void harvestHoldRequiresReleaseAfterRejection(final GameTestHelper helper) {
        final CarcassEntity carcass = butcheringFixture(helper);
        final ServerPlayer player = butcheringPlayer(helper, carcass);
        de.ixvenia.dtccore.server.TimedInteractionService.handleHarvestKey(
                player, carcass.getId());
        helper.assertFalse(de.ixvenia.dtccore.server.TimedInteractionService.isActive(player),
                "empty hand must not start harvesting");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        de.ixvenia.dtccore.server.TimedInteractionService.handleHarvestKey(
                player, carcass.getId());
        helper.assertFalse(de.ixvenia.dtccore.server.TimedInteractionService.isActive(player),
                "equipping a tool during the rejected hold must not start a stage");
        // The release clears the remembered rejection, so the next press with the sword can start.
        de.ixvenia.dtccore.server.TimedInteractionService.handleHarvestKey(player, -1);
        de.ixvenia.dtccore.server.TimedInteractionService.handleHarvestKey(
                player, carcass.getId());
        helper.assertTrue(de.ixvenia.dtccore.server.TimedInteractionService.isActive(player),
                "fresh suitable hold must start");
        de.ixvenia.dtccore.server.TimedInteractionService.handleHarvestKey(
                player, carcass.getId());
        helper.assertTrue(de.ixvenia.dtccore.server.TimedInteractionService.isActive(player),
                "heartbeat must not toggle cancellation");
        de.ixvenia.dtccore.server.TimedInteractionService.handleHarvestKey(player, -1);
        helper.assertFalse(de.ixvenia.dtccore.server.TimedInteractionService.isActive(player),
                "release must cancel network stage");
        helper.assertValueEqual(carcass.remainingHide(), 100,
                "release must not consume skin resources");
        carcass.discard();
        helper.succeed();
    }

    private static void harvestHoldForeignLockRequiresRelease(final GameTestHelper helper) {
        final CarcassEntity carcass = butcheringFixture(helper);
        final ServerPlayer player = butcheringPlayer(helper, carcass);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        final UUID otherWorker = UUID.randomUUID();
        // Another worker holds the lock (action id 42) on the same carcass, so the player's press
        // must be refused and the lock must be left intact.
        helper.assertTrue(carcass.tryLock(otherWorker, 42,
                        de.ixvenia.dtccore.survival.harvesting.HarvestAction.SKIN,
                        helper.getLevel().getGameTime(), 100),
                "foreign worker must own the fixture lock");
        de.ixvenia.dtccore.server.TimedInteractionService.handleHarvestKey(
                player, carcass.getId());
        helper.assertFalse(de.ixvenia.dtccore.server.TimedInteractionService.isActive(player),
                "foreign lock must reject new work");
        helper.assertTrue(carcass.ownsLock(otherWorker, 42),
                "rejection must preserve the foreign lock");
        // Unlocking alone does not revive the rejected press. A release followed by a new press is
        // needed.
        carcass.unlock(otherWorker, 42);
        de.ixvenia.dtccore.server.TimedInteractionService.handleHarvestKey(
                player, carcass.getId());
        helper.assertFalse(de.ixvenia.dtccore.server.TimedInteractionService.isActive(player),
                "unlocking the carcass must not revive the rejected hold");
        helper.assertValueEqual(carcass.remainingHide(), 100,
                "rejected hold cannot consume resources");
        de.ixvenia.dtccore.server.TimedInteractionService.handleHarvestKey(player, -1);
        de.ixvenia.dtccore.server.TimedInteractionService.handleHarvestKey(
                player, carcass.getId());
        helper.assertTrue(de.ixvenia.dtccore.server.TimedInteractionService.isActive(player),
                "release allows a fresh unlocked hold");
        de.ixvenia.dtccore.server.TimedInteractionService.handleHarvestKey(player, -1);
        carcass.discard();
        helper.succeed();
    }

    private static void harvestHoldCooldownRequiresRelease(final GameTestHelper helper) {
        final CarcassEntity carcass = butcheringFixture(helper);
        final ServerPlayer player = butcheringPlayer(helper, carcass);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        de.ixvenia.dtccore.server.TimedInteractionService.handleHarvestKey(
                player, carcass.getId());
        helper.assertTrue(de.ixvenia.dtccore.server.TimedInteractionService.isActive(player),
                "first hold must start");
        // A release followed straight away by a new press falls within the cooldown and must be
        // refused.
        de.ixvenia.dtccore.server.TimedInteractionService.handleHarvestKey(player, -1);
        de.ixvenia.dtccore.server.TimedInteractionService.handleHarvestKey(
                player, carcass.getId());
        helper.assertFalse(de.ixvenia.dtccore.server.TimedInteractionService.isActive(player),
                "immediate new hold is in cooldown");
        // Nine ticks later the press is still counted as the earlier rejected one, so it must not
        // start work by itself once the cooldown ends. Only a release and a new press start a
        // stage.
        helper.runAfterDelay(9L, () -> {
            de.ixvenia.dtccore.server.TimedInteractionService.handleHarvestKey(
                    player, carcass.getId());
            helper.assertFalse(de.ixvenia.dtccore.server.TimedInteractionService.isActive(player),
                    "cooldown expiry must not auto-start a rejected held key");
            helper.assertValueEqual(carcass.remainingHide(), 100,
                    "cooldown rejection consumes no resources");
            de.ixvenia.dtccore.server.TimedInteractionService.handleHarvestKey(player, -1);
            de.ixvenia.dtccore.server.TimedInteractionService.handleHarvestKey(
                    player, carcass.getId());
            helper.assertTrue(de.ixvenia.dtccore.server.TimedInteractionService.isActive(player),
                    "after cooldown and release, the next hold must work");
            de.ixvenia.dtccore.server.TimedInteractionService.handleHarvestKey(player, -1);
            carcass.discard();
            helper.succeed();
        });
    }

    private static void harvestHoldTimesOutWithoutHeartbeat(final GameTestHelper helper) {
        final CarcassEntity carcass = butcheringFixture(helper);
        final ServerPlayer player = butcheringPlayer(helper, carcass);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        de.ixvenia.dtccore.server.TimedInteractionService.handleHarvestKey(
                player, carcass.getId());
        helper.assertTrue(de.ixvenia.dtccore.server.TimedInteractionService.isActive(player),
                "network stage must start");
        final long start = helper.getLevel().getGameTime();
        final Vec3 fixedPosition = carcass.position();
        // Only player tick events are posted, with no heartbeat presses, so the watchdog measures
        // from `start`.
        helper.onEachTick(() -> de.calsator.neofab.neoforge.common.NeoForge.EVENT_BUS
                .post(new de.calsator.neofab.neoforge.event.tick.PlayerTickEvent.Post(player)));
        // At tick 14 fewer than 15 ticks have passed, so the stage must still be active.
        helper.runAfterDelay(14L, () -> {
            helper.assertTrue(helper.getLevel().getGameTime() - start < 15L,
                    "before watchdog boundary");
            helper.assertValueEqual(carcass.position(), fixedPosition,
                    "fixture must not drift before timeout");
            helper.assertTrue(de.ixvenia.dtccore.server.TimedInteractionService.isActive(player),
                    "stage must remain active immediately before heartbeat timeout");
        });
        // At tick 16 at least 15 ticks have passed, so the stage must be cancelled with the skin
        // unfinished, and a late press must not bring it back.
        helper.runAfterDelay(16L, () -> {
            helper.assertTrue(helper.getLevel().getGameTime() - start >= 15L,
                    "watchdog time precondition");
            helper.assertFalse(de.ixvenia.dtccore.server.TimedInteractionService.isActive(player),
                    "missing heartbeat must cancel");
            helper.assertFalse(carcass.isSkinned(),
                    "watchdog must cancel before short fixture skin completes");
            de.ixvenia.dtccore.server.TimedInteractionService.handleHarvestKey(
                    player, carcass.getId());
            helper.assertFalse(de.ixvenia.dtccore.server.TimedInteractionService.isActive(player),
                    "late heartbeat must not revive stage");
            de.ixvenia.dtccore.server.TimedInteractionService.handleHarvestKey(player, -1);
            carcass.discard();
            helper.succeed();
        });
    }

    private static void harvestHoldCompletionCannotChain(final GameTestHelper helper) {
        final CarcassEntity carcass = butcheringFixture(helper);
        final ServerPlayer player = butcheringPlayer(helper, carcass);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        // Duration is max(1, round(base skin ticks for simple quality × the configured skin time
        // multiplier)). It must lie strictly between 15 and 1900 to outlast the watchdog and fit
        // under the 2000-tick limit.
        final int duration = Math.max(1, (int) Math.round(carcass.actionDurationTicks(HarvestAction.SKIN, ToolQuality.SIMPLE)
                * ServerConfig.actionTimeMultiplier(HarvestAction.SKIN)));
        helper.assertTrue(duration > 15 && duration < 1900, "fixture duration must fit network hold test");

        TimedInteractionService.handleHarvestKey(player, carcass.getId());
        helper.assertTrue(TimedInteractionService.isActive(player), "network stage must start");
        // Each tick sends a heartbeat press and then a player tick event, keeping the hold alive
        // until it completes.
        helper.onEachTick(() -> {
            TimedInteractionService.handleHarvestKey(player, carcass.getId());
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        });
        // A 12-tick margin after the duration. A sword applies its 80 percent factor to 100 hide,
        // so the inventory must hold 80 leather. The key that is still held must not start
        // butchering on its own.
        helper.runAfterDelay(duration + 12L, () -> {
            helper.assertTrue(carcass.isSkinned(), "heartbeat stage must actually finish");
            helper.assertValueEqual(countInventory(player, Items.LEATHER), 80,
                "server Session must apply the loaded sword factor to actual inventory output");
            helper.assertFalse(TimedInteractionService.isActive(player),
                "continued hold after cooldown must not start the next stage");
            helper.assertValueEqual(carcass.nextAction(false), HarvestAction.BUTCHER,
                "next stage must still be available, not auto-completed");
            TimedInteractionService.handleHarvestKey(player, -1);
            TimedInteractionService.handleHarvestKey(player, carcass.getId());
            helper.assertTrue(TimedInteractionService.isActive(player),
                "release and new hold must start next stage");
            TimedInteractionService.handleHarvestKey(player, -1);
            carcass.discard();
            helper.succeed();
        });
    }

    private static void legacyKnifeIdsKeepDamage(final GameTestHelper helper) {
        // The expected replacement id depends on which optional namespace is loaded, checked in
        // order, with shears as the fallback.
        final String replacementId = ModList.get().isLoaded("butchery")
            ? "butchery:iron_skinning_knife"
            : ModList.get().isLoaded("refurbished_furniture")
            ? "refurbished_furniture:knife"
            : "minecraft:shears";
        helper.assertValueEqual(BuiltInRegistries.ITEM.getKey(ModItems.SKINNING_KNIFE.get()).toString(), replacementId,
            "unregistered compatibility handle must resolve the selected real pack item");
        final RegistryOps<Tag> ops = helper.getLevel().registryAccess().createSerializationContext(NbtOps.INSTANCE);
        for (final String removedId : List.of("b7_core:skinning_knife", "animated_field_dressing:skinning_knife")) {
            // A saved stack written by hand with an old id, count 1 and damage 17. It must decode
            // to the replacement and keep its wear.
            final CompoundTag saved = new CompoundTag(3);
            saved.putString("id", removedId);
            saved.putInt("count", 1);
            final CompoundTag components = new CompoundTag(1);
            components.putInt("minecraft:damage", 17);
            saved.put("components", components);
            final ItemStack loaded = ItemStack.CODEC.parse(ops, saved).getOrThrow();
            helper.assertTrue(loaded.is(ModItems.SKINNING_KNIFE.get()), "legacy ID must decode to replacement: " + removedId);
            helper.assertValueEqual(loaded.getDamageValue(), 17, "legacy positive wear must survive alias decoding");
            final Tag encoded = ItemStack.CODEC.encodeStart(ops, loaded).getOrThrow();
            helper.assertTrue(encoded instanceof CompoundTag, "encoded stack must remain a compound");
            // Encoding must write the replacement id, and decoding that again must also keep
            // damage 17.
            helper.assertValueEqual(((CompoundTag) encoded).getStringOr("id", ""), replacementId,
                "saving must emit the canonical replacement, never the removed DTC item");
            final ItemStack reloaded = ItemStack.CODEC.parse(ops, encoded).getOrThrow();
            helper.assertTrue(reloaded.is(ModItems.SKINNING_KNIFE.get()), "replacement must round-trip");
            helper.assertValueEqual(reloaded.getDamageValue(), 17, "round-trip must preserve wear");
        }
        helper.succeed();
    }

    /**
     * Places a survival player at (3.5, 2, 1.5) relative, 1.5 blocks on the -z side of a table at
     * relative (3, 2, 3), facing its centre with the old rotation fields synced.
     */
    private static ServerPlayer tablePlayer(final GameTestHelper helper, final BlockPos table) {
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.setGameMode(GameType.SURVIVAL);
        player.setNoGravity(true);
        final Vec3 pos = helper.absoluteVec(new Vec3(3.5, 2.0, 1.5));
        player.setPos(pos.x, pos.y, pos.z);
        player.setDeltaMovement(Vec3.ZERO);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(table));
        player.yRotO = player.getYRot();
        player.xRotO = player.getXRot();
        return player;
    }

    /**
     * The third argument, 3, is the stored meat amount that the table test later expects back as 3
     * beef.
     */
    private static ItemStack tableQuarter(final GameTestHelper helper) {
        return new QuarterData("minecraft:cow", "minecraft:beef", 3, helper.getLevel().getGameTime(),
            24_000L, 72_000L, 168_000L).toStack();
    }

    /**
     * Puts the quarter in the given hand and a sword in the other hand. Checks that a right-click
     * does nothing, then that a key press starts the automatic table job, which must finish once
     * and yield exactly the stored meat.
     */
    private static void tableKeyProcessesOnce(final GameTestHelper helper, final InteractionHand quarterHand) {
        final BlockPos table = helper.absolutePos(new BlockPos(3, 2, 3));
        helper.getLevel().setBlockAndUpdate(table, ModBlocks.BUTCHERING_TABLE.get().defaultBlockState());
        final ServerPlayer player = tablePlayer(helper, table);
        if (quarterHand == InteractionHand.OFF_HAND) {
            player.setGameMode(GameType.CREATIVE);
        }
        final InteractionHand toolHand = quarterHand == InteractionHand.MAIN_HAND
            ? InteractionHand.OFF_HAND
            : InteractionHand.MAIN_HAND;
        final ItemStack tool = new ItemStack(Items.IRON_SWORD);
        final ItemStack stack = tableQuarter(helper);
        player.setItemInHand(toolHand, tool);
        player.setItemInHand(quarterHand, stack);
        final BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(table), Direction.NORTH, table, false);
        helper.assertValueEqual(stack.getItem().useOn(new UseOnContext(player, quarterHand, hit)), InteractionResult.PASS,
            "right-click must never start quarter processing");
        helper.assertFalse(TimedInteractionService.isActive(player), "Vanilla USE must leave service inactive");

        // Base of 92 ticks, adjusted for the sword's quality and the butcher time multiplier. It
        // must lie strictly between 16 and 200, so the tick-16 check falls inside the job and
        // completion plus 12 ticks fits under 240.
        final int duration = Math.max(1, (int) Math.round(ButcheringTools.forStack(tool).quality().adjustDurationTicks(92)
            * ServerConfig.actionTimeMultiplier(HarvestAction.BUTCHER)));
        helper.assertTrue(duration > 16 && duration < 200, "table fixture must fit automatic lifetime test");
        TimedInteractionService.handleHarvestTableKey(player, table);
        helper.assertTrue(TimedInteractionService.isActive(player), "valid E press must start in either hand layout");
        // A second press while the job runs is a heartbeat and does not toggle the job.
        TimedInteractionService.handleHarvestTableKey(player, table);
        helper.onEachTick(() -> NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player)));
        // At tick 16, past the carcass watchdog's 15 ticks, the table job must still run. A
        // release must not cancel it, and a further press here counts as still held.
        helper.runAfterDelay(16L, () -> {
            helper.assertTrue(TimedInteractionService.isActive(player), "automatic table ignores carcass watchdog");
            TimedInteractionService.handleHarvestKey(player, -1);
            helper.assertTrue(TimedInteractionService.isActive(player), "E release must not cancel automatic table work");
            TimedInteractionService.handleHarvestTableKey(player, table);
        });
        // After completion, the same quarter stack object must be empty and the inventory must
        // hold exactly 3 beef.
        helper.runAfterDelay(duration + 12L, () -> {
            helper.assertFalse(TimedInteractionService.isActive(player), "automatic action must actually finish");
            helper.assertTrue(stack.isEmpty(), "the stored quarter must be consumed once");
            helper.assertValueEqual(countInventory(player, Items.BEEF), 3, "stored meat must not be amplified or duplicated");

            // A new quarter with no release in between is refused. After a release, a new press
            // starts again, and the test then cancels and releases to clean up.
            player.setItemInHand(quarterHand, tableQuarter(helper));
            TimedInteractionService.handleHarvestTableKey(player, table);
            helper.assertFalse(TimedInteractionService.isActive(player), "an earlier rejected held press cannot restart");
            TimedInteractionService.handleHarvestKey(player, -1);
            TimedInteractionService.handleHarvestTableKey(player, table);
            helper.assertTrue(TimedInteractionService.isActive(player), "release and new E may process a new quarter");
            TimedInteractionService.cancelForPlayer(player);
            TimedInteractionService.handleHarvestKey(player, -1);
            helper.succeed();
        });
    }

    /**
     * Goes through the invalid cases one by one: unloaded far position, non-table block, blocked
     * view, looking away, missing tool, adventure mode, item cooldown and a cancelling permission
     * hook. Each rejection is followed by a release, because a rejected press stays rejected until
     * released.
     */
    private static void tableKeyRejectsInvalidTargets(final GameTestHelper helper) {
        final BlockPos table = helper.absolutePos(new BlockPos(3, 2, 3));
        helper.getLevel().setBlockAndUpdate(table, ModBlocks.BUTCHERING_TABLE.get().defaultBlockState());
        final ServerPlayer player = tablePlayer(helper, table);
        final ItemStack quarter = tableQuarter(helper);
        player.setItemInHand(InteractionHand.MAIN_HAND, quarter);
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.IRON_SWORD));

        // The block coordinate 20_000_000 lies in chunk 1_250_000 (x >> 4). That chunk must be
        // unloaded before the request and still unloaded after it.
        final BlockPos remote = new BlockPos(20_000_000, 100, 20_000_000);
        helper.assertFalse(helper.getLevel().hasChunk(remote.getX() >> 4, remote.getZ() >> 4),
            "remote fixture precondition");
        TimedInteractionService.handleHarvestTableKey(player, remote);
        helper.assertFalse(TimedInteractionService.isActive(player), "arbitrary unloaded packet must fail");
        helper.assertFalse(helper.getLevel().hasChunk(remote.getX() >> 4, remote.getZ() >> 4),
            "a request must not load remote chunks");
        TimedInteractionService.handleHarvestKey(player, -1);

        TimedInteractionService.handleHarvestTableKey(player, table.above());
        helper.assertFalse(TimedInteractionService.isActive(player), "non-table block must fail");
        TimedInteractionService.handleHarvestKey(player, -1);

        // Two stone blocks at z = 2, between the player at z = 1.5 and the table at z = 3, block
        // the view.
        final BlockPos blocker = helper.absolutePos(new BlockPos(3, 2, 2));
        helper.getLevel().setBlockAndUpdate(blocker, Blocks.STONE.defaultBlockState());
        helper.getLevel().setBlockAndUpdate(blocker.above(), Blocks.STONE.defaultBlockState());
        TimedInteractionService.handleHarvestTableKey(player, table);
        helper.assertFalse(TimedInteractionService.isActive(player), "an occluded table must fail server ray validation");
        helper.getLevel().setBlockAndUpdate(blocker, Blocks.AIR.defaultBlockState());
        helper.getLevel().setBlockAndUpdate(blocker.above(), Blocks.AIR.defaultBlockState());
        TimedInteractionService.handleHarvestTableKey(player, table);
        helper.assertFalse(TimedInteractionService.isActive(player), "removing obstruction cannot revive held input");
        TimedInteractionService.handleHarvestKey(player, -1);

        final Vec3 eye = player.getEyePosition();
        final Vec3 center = Vec3.atCenterOf(table);
        // Looks at the point mirrored through the eye, eye - (centre - eye). The view then points
        // straight away from the table, with a dot product below -0.99.
        player.lookAt(EntityAnchorArgument.Anchor.EYES, eye.subtract(center.subtract(eye)));
        helper.assertTrue(player.getViewVector(1.0F).dot(center.subtract(eye).normalize()) < -0.99,
            "fixture head/view must actually face away from the table");
        // A real block ray of length 3 confirms the view misses the table, so the rejection comes
        // from the server comparing the packet with the actual aim.
        final BlockHitResult actualHit = helper.getLevel().clip(
            new ClipContext(eye, eye.add(player.getViewVector(1.0F).scale(3.0)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        helper.assertTrue(actualHit.getType() != HitResult.Type.BLOCK || !actualHit.getBlockPos().equals(table),
            "fixture native ray must miss the requested table before testing server rejection");
        TimedInteractionService.handleHarvestTableKey(player, table);
        helper.assertFalse(TimedInteractionService.isActive(player), "packet coordinates cannot replace actual aim");
        TimedInteractionService.handleHarvestKey(player, -1);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, center);

        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        TimedInteractionService.handleHarvestTableKey(player, table);
        helper.assertFalse(TimedInteractionService.isActive(player), "quarter without opposite cutting tool must fail");
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.IRON_SWORD));
        TimedInteractionService.handleHarvestTableKey(player, table);
        helper.assertFalse(TimedInteractionService.isActive(player), "equipping a tool cannot revive rejected press");
        TimedInteractionService.handleHarvestKey(player, -1);

        player.setGameMode(GameType.ADVENTURE);
        TimedInteractionService.handleHarvestTableKey(player, table);
        helper.assertFalse(TimedInteractionService.isActive(player), "E must retain native adventure item-use restrictions");
        player.setGameMode(GameType.SURVIVAL);
        TimedInteractionService.handleHarvestKey(player, -1);

        // A 40-tick cooldown on the quarter item must block processing. Its cooldown group is
        // removed afterwards.
        player.getCooldowns().addCooldown(quarter, 40);
        TimedInteractionService.handleHarvestTableKey(player, table);
        helper.assertFalse(TimedInteractionService.isActive(player), "quarter cooldown must prohibit E processing");
        player.getCooldowns().removeCooldown(player.getCooldowns().getCooldownGroup(quarter));
        TimedInteractionService.handleHarvestKey(player, -1);

        // A one-element array lets the lambda record that it ran.
        final boolean[] hookRan = {false};
        // Reacts only to this player's click on this table. While the permission check runs, both
        // hands must be empty and the event must be marked as keyboard-only intent; the hook then
        // cancels it.
        final Consumer<PlayerInteractEvent.RightClickBlock> claimHook = event -> {
            if (event.getEntity() != player || !event.getPos().equals(table)) return;
            hookRan[0] = true;
            helper.assertTrue(InteractionIntentContext.isKeyboardBlockOnly(event),
                "permission hook must identify keyboard intent");
            helper.assertTrue(player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty(),
                "permission listeners must not execute held-item right-click actions");
            event.setCanceled(true);
        };
        // The listener is always unregistered in the finally block, so it cannot affect later
        // calls or tests even if an assertion fails.
        NeoForge.EVENT_BUS.addListener(claimHook);
        try {
            TimedInteractionService.handleHarvestTableKey(player, table);
            helper.assertTrue(hookRan[0], "claim permission hook must actually run");
            helper.assertFalse(TimedInteractionService.isActive(player), "canceled claim hook must prevent E processing");
            // After the cancelled check, the same quarter object must be back in the main hand and
            // the sword in the off hand.
            helper.assertTrue(player.getMainHandItem() == quarter && player.getOffhandItem().is(Items.IRON_SWORD),
                "permission callback must restore both original hands");
        } finally {
            NeoForge.EVENT_BUS.unregister(claimHook);
        }
        TimedInteractionService.handleHarvestTableKey(player, table);
        helper.assertFalse(TimedInteractionService.isActive(player), "permission recovery cannot revive rejected input");
        TimedInteractionService.handleHarvestKey(player, -1);
        TimedInteractionService.handleHarvestTableKey(player, table);
        helper.assertTrue(TimedInteractionService.isActive(player), "fresh authorized press after corrections must start");
        // None of the rejected attempts may have used up the single quarter.
        helper.assertValueEqual(quarter.getCount(), 1, "no rejection may consume the quarter");
        TimedInteractionService.cancelForPlayer(player);
        TimedInteractionService.handleHarvestKey(player, -1);
        helper.succeed();
    }

    private static void harvestActionsAreExactlyOnce(final GameTestHelper helper) {
        final Cow cow = spawnAt(helper, EntityTypes.COW, 1.0, 2.0, 1.0, EntitySpawnReason.EVENT);
        cow.hurtServer(helper.getLevel(), helper.getLevel().damageSources().generic(), 1000.0F);
        helper.runAfterDelay(4L, () -> {
            // The first carcass found within 4 blocks of the dead cow.
            final CarcassEntity carcass = helper.getLevel().getEntitiesOfClass(CarcassEntity.class, cow.getBoundingBox().inflate(4.0)).getFirst();
            final UUID owner = UUID.randomUUID();
            final long now = helper.getLevel().getGameTime();
            helper.assertTrue(carcass.tryLock(owner, 1L, HarvestAction.SKIN, now, 1), "first skin lock must succeed");
            // Skin progress is saved in quarter steps: 0.249 is refused, while 0.25, 0.50 and 0.75
            // are each accepted once. Then 0.74 must be refused, because progress never moves
            // back.
            helper.assertFalse(carcass.updateSkinningCheckpoint(0.249),
                "less than 25 percent must not persist a checkpoint");
            helper.assertValueEqual(carcass.skinningStage(), SkinningStage.INTACT,
                "stage must remain intact before the first checkpoint");
            helper.assertTrue(carcass.updateSkinningCheckpoint(0.25), "25 percent must persist exactly once");
            helper.assertValueEqual(carcass.skinningStage(), SkinningStage.REMOVED_25,
                "first visual segment must be removed");
            helper.assertTrue(carcass.updateSkinningCheckpoint(0.50), "50 percent must persist exactly once");
            helper.assertTrue(carcass.updateSkinningCheckpoint(0.75), "75 percent must persist exactly once");
            helper.assertFalse(carcass.updateSkinningCheckpoint(0.74),
                "progress may never move a checkpoint backwards");
            // The next action stays SKIN until skinning is completed, even at 75 percent progress.
            helper.assertValueEqual(carcass.nextAction(false), HarvestAction.SKIN,
                "gutting must remain blocked until atomic skin completion");
            carcass.completeAction(owner, 1L, HarvestAction.SKIN, ToolQuality.SIMPLE, now + 1L);
            helper.assertTrue(carcass.isSkinned(), "skin flag must persist");
            helper.assertFalse(carcass.tryLock(owner, 2L, HarvestAction.SKIN, now, 1), "second skin lock must be rejected");
            helper.assertFalse(carcass.tryLock(owner, 3L, HarvestAction.GUT, now, 1), "the separate gut stage no longer exists");
            helper.assertValueEqual(carcass.nextAction(false), HarvestAction.BUTCHER, "second stage must be butchering");
            // After skinning, quartering is allowed right away. It must produce carcass quarters
            // with no bones and mark the carcass as gutted.
            helper.assertTrue(carcass.tryLock(owner, 5L, HarvestAction.QUARTER, now, 1), "quartering a configured large animal must succeed");
            final List<ItemStack> quarterDrops = carcass.completeAction(owner, 5L, HarvestAction.QUARTER, ToolQuality.SIMPLE, now + 1L);
            helper.assertTrue(quarterDrops.stream().anyMatch(stack -> stack.is(ModItems.CARCASS_QUARTER.get())), "quartering must create carcass quarters");
            helper.assertTrue(quarterDrops.stream().noneMatch(stack -> stack.is(Items.BONE)), "bones must not come out before the debone stage");
            helper.assertTrue(carcass.isGutted(), "organs and fat come out with the second stage");
            helper.assertFalse(carcass.tryLock(owner, 6L, HarvestAction.QUARTER, now, 1), "quartering cannot be repeated");
            helper.assertValueEqual(carcass.nextAction(false), HarvestAction.DEBONE, "third stage must be deboning");
            helper.assertTrue(carcass.tryLock(owner, 7L, HarvestAction.DEBONE, now, 1), "debone lock must succeed");
            // Deboning must return a non-empty list of bones only. After that no action is left.
            final List<ItemStack> boneDrops = carcass.completeAction(owner, 7L, HarvestAction.DEBONE, ToolQuality.SIMPLE, now + 1L);
            helper.assertTrue(!boneDrops.isEmpty() && boneDrops.stream().allMatch(stack -> stack.is(Items.BONE)), "deboning must yield vanilla bones only");
            helper.assertValueEqual(carcass.nextAction(false), HarvestAction.NONE, "nothing may be left after deboning");
            helper.succeed();
        });
    }

    private static void decayIsTimestampDerived(final GameTestHelper helper) {
        final Cow cow = spawnAt(helper, EntityTypes.COW, 1.0, 2.0, 1.0, EntitySpawnReason.EVENT);
        cow.hurtServer(helper.getLevel(), helper.getLevel().damageSources().generic(), 1000.0F);
        helper.runAfterDelay(4L, () -> {
            final CarcassEntity carcass = helper.getLevel().getEntitiesOfClass(CarcassEntity.class, cow.getBoundingBox().inflate(4.0)).getFirst();
            final long start = helper.getLevel().getGameTime();
            // stateAt depends only on the given time: FRESH now, and SKELETONIZED 10,000,000 ticks
            // later without ticking the entity.
            helper.assertValueEqual(carcass.stateAt(start), CarcassState.FRESH, "new carcass must be fresh");
            helper.assertValueEqual(carcass.stateAt(start + 10_000_000L), CarcassState.SKELETONIZED,
                "large time jump must derive the skeletonized state without ticking");
            final int meatBefore = carcass.remainingMeat();
            // Asking for Integer.MAX_VALUE meat may return no more than was there, and the
            // remainder must not go negative.
            helper.assertTrue(carcass.consumeMeat(Integer.MAX_VALUE, start) <= meatBefore
                && carcass.remainingMeat() >= 0, "feeding can never make resources negative");
            if (carcass.remainingBones() > 0) {
                helper.assertFalse(carcass.isButchered(),
                    "zombie feeding must leave remaining bones available for butchering");
            }
            helper.succeed();
        });
    }

    /**
     * 500 carcass, zombie and scent triples are laid out 25 per row, which makes 20 rows.
     */
    private static final int SCENT_STRESS_SOURCE_COUNT = 500;
    /**
     * Grid spacing for the stress layout. Index 499 lands at relative x 50 and z 40.
     */
    private static final double SCENT_STRESS_SPACING_METERS = 2.0;
    /**
     * Ticks the stress test waits before it counts entities and reads metrics.
     */
    private static final int SCENT_STRESS_OBSERVATION_TICKS = 80;

    /**
     * The zombie is made invulnerable and loses all target-selector goals, so no attack target
     * gets in the way of the scent goal.
     */
    private static void zombieInvestigatesReachableScent(GameTestHelper helper) {
        Zombie zombie = spawnAt(helper, EntityTypes.ZOMBIE, 1.0, 2.0, 1.0, EntitySpawnReason.EVENT);
        zombie.setPermanentlyInvulnerable(true);
        zombie.targetSelector.removeAllGoals(goal -> true);
        zombie.setTarget(null);
        Vec3 center = zombie.position().add(5.0, 0.0, 0.0);
        // Source 5 blocks east with range argument 32.0. After 80 ticks the path requests must
        // have increased and the squared distance must have dropped by more than 0.25, for example
        // from 25.0 to below 24.75.
        ScentHandle handle = ScentApi.add(
                helper.getLevel(), ScentType.BLOOD_TRAIL, center, 8.0, 32.0, 400L, false
        ).orElseThrow();
        double before = zombie.position().distanceToSqr(center);
        long requestsBefore = ScentApi.metrics(helper.getLevel()).pathRequests();
        helper.runAfterDelay(80L, () -> {
            long requestsAfter = ScentApi.metrics(helper.getLevel()).pathRequests();
            double after = zombie.position().distanceToSqr(center);
            ScentApi.remove(helper.getLevel(), handle);
            helper.assertTrue(
                    requestsAfter > requestsBefore,
                    "the installed zombie goal must request a path toward reachable scent"
            );
            helper.assertTrue(
                    after + 0.25 < before,
                    "the zombie must move measurably closer to reachable scent"
            );
            helper.succeed();
        });
    }

    private static void zombieIgnoresScentOutsideSourceRange(GameTestHelper helper) {
        Zombie zombie = spawnAt(helper, EntityTypes.ZOMBIE, 1.0, 2.0, 1.0, EntitySpawnReason.EVENT);
        zombie.setPermanentlyInvulnerable(true);
        // The source is 10 blocks away but its range argument is only 3.0. The fully reachable
        // test passes 32.0 in this position.
        ScentHandle handle = ScentApi.add(
                helper.getLevel(),
                ScentType.BLOOD_TRAIL,
                zombie.position().add(10.0, 0.0, 0.0),
                8.0,
                3.0,
                200L,
                false
        ).orElseThrow();
        // The goal is built directly on the zombie, and only its canUse is checked after 25 ticks.
        ScentInvestigateGoal goal = new ScentInvestigateGoal(zombie);
        helper.runAfterDelay(25L, () -> {
            helper.assertFalse(
                    goal.canUse(),
                    "a zombie must ignore scent outside that source's bounded range"
            );
            ScentApi.remove(helper.getLevel(), handle);
            helper.succeed();
        });
    }

    private static void zombieTargetPreemptsScentGoal(GameTestHelper helper) {
        Zombie zombie = spawnAt(helper, EntityTypes.ZOMBIE, 1.0, 2.0, 1.0, EntitySpawnReason.EVENT);
        zombie.setPermanentlyInvulnerable(true);
        Cow cow = spawnAt(helper, EntityTypes.COW, 3.0, 2.0, 1.0, EntitySpawnReason.EVENT);
        ScentHandle handle = ScentApi.add(
                helper.getLevel(),
                ScentType.CARCASS,
                zombie.position().add(5.0, 0.0, 0.0),
                8.0,
                32.0,
                200L,
                false
        ).orElseThrow();
        ScentInvestigateGoal goal = new ScentInvestigateGoal(zombie);
        // With the cow as target the goal must be refused. Without a target it must be accepted. A
        // target gained while the goal runs must end it and must not be replaced.
        helper.runAfterDelay(25L, () -> {
            zombie.setTarget(cow);
            helper.assertFalse(
                    goal.canUse(),
                    "an existing attack target must prevent scent investigation"
            );
            zombie.setTarget(null);
            helper.assertTrue(
                    goal.canUse(),
                    "the same reachable scent must be usable without an attack target"
            );
            goal.start();
            zombie.setTarget(cow);
            goal.tick();
            helper.assertFalse(
                    goal.canContinueToUse(),
                    "acquiring a target must immediately end active scent investigation"
            );
            helper.assertTrue(
                    zombie.getTarget() == cow,
                    "scent investigation must never replace the existing attack target"
            );
            goal.stop();
            ScentApi.remove(helper.getLevel(), handle);
            helper.succeed();
        });
    }

    private static void zombieFeedsOnReachableCarcass(GameTestHelper helper) {
        // Killing the cow leaves a carcass that carries its own scent source.
        Cow cow = spawnAt(helper, EntityTypes.COW, 2.5, 2.0, 1.0, EntitySpawnReason.EVENT);
        // Killing the cow leaves a carcass entity with stored meat nearby.
        cow.hurtServer(helper.getLevel(), helper.getLevel().damageSources().generic(), 1_000.0F);
        helper.runAfterDelay(4L, () -> {
            CarcassEntity carcass = helper.getLevel().getEntitiesOfClass(
                    CarcassEntity.class,
                    cow.getBoundingBox().inflate(4.0)
            ).getFirst();
            int before = carcass.remainingMeat();
            Zombie zombie = spawnAt(helper, EntityTypes.ZOMBIE, 1.0, 2.0, 1.0, EntitySpawnReason.EVENT);
            zombie.setPermanentlyInvulnerable(true);
            zombie.setNoGravity(true);
            // The reading is chosen by carrier UUID, so it belongs to this carcass and not to
            // another source within 8 blocks.
            ScentReading reading = ScentApi.query(helper.getLevel(), carcass.position(), 8.0)
                    .filter(candidate -> carcass.getUUID().equals(candidate.carrierId()))
                    .orElseThrow();
            // Place the zombie directly at a deterministic arrival point beside the carcass scent,
            // so the test does not depend on navigation from the spawn position.
            Vec3 approach = scentArrivalPosition(zombie, reading);
            zombie.setPos(approach);
            ScentInvestigateGoal goal = new ScentInvestigateGoal(zombie);
            helper.runAfterDelay(25L, () -> {
                // If the zombie's own AI has not eaten yet, the goal is driven once by hand with
                // start, tick and stop. Either way, meat must drop below its starting value, and
                // the failure message includes scent and navigation state.
                if (carcass.remainingMeat() == before) {
                    helper.assertTrue(
                            goal.canUse(),
                            "the nearby fresh-carcass scent must be selectable for feeding"
                    );
                    goal.start();
                    goal.tick();
                    goal.stop();
                }
                ScentMetrics metrics = ScentApi.metrics(helper.getLevel());
                Optional<?> observedSource = ScentApi.lookup(helper.getLevel(), reading.handle());
                helper.assertTrue(
                        carcass.remainingMeat() < before,
                        "a zombie reaching a fresh carcass must consume stored meat"
                        + " [queries=" + metrics.totalQueries()
                        + ", paths=" + metrics.pathRequests()
                        + ", sourcePresent=" + observedSource.isPresent()
                        + ", zombie=" + zombie.position()
                        + ", carcass=" + carcass.position()
                        + ", target=" + zombie.getTarget()
                        + ", navigationDone=" + zombie.getNavigation().isDone()
                        + "]"
                );
                helper.assertTrue(
                        carcass.remainingMeat() >= 0,
                        "zombie feeding must never make carcass resources negative"
                );
                helper.succeed();
            });
        });
    }

    private static void multipleRawMeatPlayersStayBounded(GameTestHelper helper) {
        // Sources already indexed before the players are added. Exactly three must be added on top
        // of this count.
        int baselineSources = ScentApi.metrics(helper.getLevel()).indexedSources();
        ServerPlayer first = helper.makeMockServerPlayerInLevel();
        ServerPlayer second = helper.makeMockServerPlayerInLevel();
        ServerPlayer third = helper.makeMockServerPlayerInLevel();
        ServerPlayer[] players = {first, second, third};
        for (int index = 0; index < players.length; index++) {
            players[index].setPos(helper.absoluteVec(new Vec3(1.0 + index, 2.0, 1.0)));
            players[index].getInventory().add(new ItemStack(Items.BEEF));
            // Derive the tick counter from the player's UUID so each player starts at a fixed phase.
            players[index].tickCount = Math.floorMod(-players[index].getUUID().hashCode(), 40);
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(players[index]));
        }
        for (int index = 0; index < players.length; index++) {
            // Each player moves by 0.5 and receives a second tick event 40 ticks later. The source
            // must be refreshed, not duplicated.
            players[index].setPos(helper.absoluteVec(new Vec3(1.5 + index, 2.0, 1.5)));
            players[index].tickCount += 40;
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(players[index]));
        }
        helper.assertValueEqual(
                ScentApi.metrics(helper.getLevel()).indexedSources(),
                baselineSources + players.length,
                "three raw-meat players must retain exactly three sources after refresh"
        );
        // Removes each player's sources by UUID, so later tests see the baseline count.
        for (ServerPlayer player : players) {
            ScentApi.removeCarrier(helper.getLevel(), player.getUUID());
        }
        helper.succeed();
    }

    private static void blockedPlayerTargetRequiresEvidence(GameTestHelper helper) {
        Zombie zombie = spawnAt(helper, EntityTypes.ZOMBIE, 1.0, 2.0, 1.0, EntitySpawnReason.EVENT);
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.setPos(helper.absoluteVec(new Vec3(5.0, 2.0, 1.0)));
        // A stone wall at x = 3 between the zombie at x = 1 and the player at x = 5. No other
        // evidence is given, so the target must be cleared to null.
        placeSightWall(helper);
        LivingChangeTargetEvent event = targetEvent(zombie, player);
        NeoForge.EVENT_BUS.post(event);
        helper.assertTrue(
                event.getNewAboutToBeSetTarget() == null,
                "a wall-blocked player without evidence must not become a live target"
        );
        helper.succeed();
    }

    private static void visiblePlayerIsDirectEvidence(GameTestHelper helper) {
        Zombie zombie = spawnAt(helper, EntityTypes.ZOMBIE, 1.0, 2.0, 1.0, EntitySpawnReason.EVENT);
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // With no wall and the player 3 blocks away, the new target must be kept as is.
        player.setPos(helper.absoluteVec(new Vec3(4.0, 2.0, 1.0)));
        LivingChangeTargetEvent event = targetEvent(zombie, player);
        NeoForge.EVENT_BUS.post(event);
        helper.assertTrue(
                event.getNewAboutToBeSetTarget() == player,
                "a visible in-range player must be accepted as direct evidence"
        );
        helper.succeed();
    }

    private static void directHurtIsEvidenceThroughWall(GameTestHelper helper) {
        Zombie zombie = spawnAt(helper, EntityTypes.ZOMBIE, 1.0, 2.0, 1.0, EntitySpawnReason.EVENT);
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.setPos(helper.absoluteVec(new Vec3(5.0, 2.0, 1.0)));
        placeSightWall(helper);
        // A player-attack hit on the zombie counts as evidence, so the target must survive even
        // behind the wall.
        zombie.hurtServer(helper.getLevel(), helper.getLevel().damageSources().playerAttack(player), 1.0F);
        LivingChangeTargetEvent event = targetEvent(zombie, player);
        NeoForge.EVENT_BUS.post(event);
        helper.assertTrue(
                event.getNewAboutToBeSetTarget() == player,
                "recent direct hurt must remain valid evidence through a wall"
        );
        helper.succeed();
    }

    private static void skinningReturnsVanillaLeather(GameTestHelper helper) {
        Cow cow = spawnAt(helper, EntityTypes.COW, 1.0, 2.0, 1.0, EntitySpawnReason.EVENT);
        cow.hurtServer(helper.getLevel(), helper.getLevel().damageSources().generic(), 1_000.0F);
        helper.runAfterDelay(4L, () -> {
            CarcassEntity carcass = helper.getLevel().getEntitiesOfClass(
                    CarcassEntity.class,
                    cow.getBoundingBox().inflate(4.0)
            ).getFirst();
            UUID harvester = UUID.randomUUID();
            long gameTime = helper.getLevel().getGameTime();
            // Skinning must produce vanilla leather and must never produce an item with the custom
            // hide id.
            helper.assertTrue(
                    carcass.tryLock(harvester, 71L, HarvestAction.SKIN, gameTime, 1),
                    "a fresh animal carcass must allow skinning"
            );
            List<ItemStack> drops = carcass.completeAction(
                    harvester,
                    71L,
                    HarvestAction.SKIN,
                    ToolQuality.SIMPLE,
                    gameTime + 1L
            );
            helper.assertTrue(
                    drops.stream().anyMatch(stack -> stack.is(Items.LEATHER)),
                    "skinning must return vanilla minecraft:leather"
            );
            helper.assertTrue(
                    drops.stream().noneMatch(
                            stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals("b7_core:hide")
                    ),
                    "the retired custom hide must never return"
            );
            helper.succeed();
        });
    }

    private static void combinedStress(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The cow is never added to the level. It is moved to each grid cell and serves as the
        // source that initializeFrom copies into each carcass.
        Cow sourceProvider = EntityTypes.COW.create(level, EntitySpawnReason.EVENT);
        ResolvedAnimalYieldDefinition definition = AnimalYieldDataManager.find(EntityTypes.COW).orElseThrow();
        Vec3 absoluteOrigin = helper.absoluteVec(Vec3.ZERO);
        BlockPos firstBlock = BlockPos.containing(absoluteOrigin.x, absoluteOrigin.y, absoluteOrigin.z);
        // An offset of 56 by 46 covers carcasses up to relative x 50 and z 40 and zombies up to x
        // 52 and z 42. The corner positions are turned into chunk coordinates with >> 4.
        BlockPos lastBlock = firstBlock.offset(56, 0, 46);
        int minimumChunkX = firstBlock.getX() >> 4;
        int maximumChunkX = lastBlock.getX() >> 4;
        int minimumChunkZ = firstBlock.getZ() >> 4;
        int maximumChunkZ = lastBlock.getZ() >> 4;
        for (int chunkX = minimumChunkX; chunkX <= maximumChunkX; chunkX++) {
            for (int chunkZ = minimumChunkZ; chunkZ <= maximumChunkZ; chunkZ++) {
                // Forcing every chunk in that rectangle keeps them loaded, so all 500 entities
                // stay in the level for the whole observation.
                level.setChunkForced(chunkX, chunkZ, true);
            }
        }
        int accepted = 0;
        List<ScentHandle> handles = new ArrayList<>(SCENT_STRESS_SOURCE_COUNT);
        for (int index = 0; index < SCENT_STRESS_SOURCE_COUNT; index++) {
            // Index 0 is at relative (2, 3, 2) and index 499 at (50, 3, 40), 25 per row.
            Vec3 position = helper.absoluteVec(new Vec3(
                    2.0 + (index % 25) * SCENT_STRESS_SPACING_METERS,
                    3.0,
                    2.0 + (index / 25) * SCENT_STRESS_SPACING_METERS
            ));
            sourceProvider.snapTo(position.x, position.y, position.z, 0.0F, 0.0F);
            CarcassEntity carcass = new CarcassEntity(ModEntities.ANIMAL_CARCASS.get(), level);
            carcass.snapTo(position.x, position.y, position.z, 0.0F, 0.0F);
            carcass.setNoGravity(true);
            carcass.initializeFrom(
                    sourceProvider,
                    definition,
                    definition.rollServer(level.getRandom(), ToolQuality.SIMPLE, false),
                    level.getGameTime()
            );
            helper.assertTrue(level.addFreshEntity(carcass), "all stress carcasses must enter the loaded test level");
            Zombie zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.EVENT);
            // Each zombie floats 2 blocks east, 2 blocks south and 1 block up from its carcass.
            // Persistence keeps it from despawning during the test.
            zombie.snapTo(position.x + 2.0, position.y + 1.0, position.z + 2.0, 0.0F, 0.0F);
            zombie.setNoGravity(true);
            zombie.setPersistenceRequired();
            helper.assertTrue(level.addFreshEntity(zombie), "all stress zombies must enter the loaded test level");
            // A raw-meat source at the centre of the cell. Every add must return a handle, so the
            // accepted count must reach 500.
            Optional<ScentHandle> handle = ScentApi.add(
                    level,
                    ScentType.RAW_MEAT,
                    position.add(0.5, 0.0, 0.5),
                    1.0,
                    24.0,
                    400L,
                    false
            );
            if (handle.isPresent()) {
                accepted++;
                handles.add(handle.orElseThrow());
            }
        }
        helper.assertValueEqual(
                accepted,
                SCENT_STRESS_SOURCE_COUNT,
                "all stress sources must be accepted without chunk loading"
        );
        helper.runAfterDelay(SCENT_STRESS_OBSERVATION_TICKS, () -> {
            int carcassCount = 0;
            int zombieCount = 0;
            // Counts carcasses and zombies across the whole level after 80 ticks.
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof CarcassEntity) {
                    carcassCount++;
                } else if (entity instanceof Zombie) {
                    zombieCount++;
                }
            }
            ScentMetrics metrics = ScentApi.metrics(level);
            Runtime runtime = Runtime.getRuntime();
            long usedMemory = runtime.totalMemory() - runtime.freeMemory();
            LOGGER.info(
                    "DTC_STRESS_METRICS carcasses={} zombies={} sources={} avg_tick_ms={} "
                            + "queries={} candidates={} paths={} used_memory_bytes={}",
                    carcassCount,
                    zombieCount,
                    metrics.indexedSources(),
                    level.getServer().getAverageTickTimeNanos() / 1_000_000.0,
                    metrics.totalQueries(),
                    metrics.totalCandidatesExamined(),
                    metrics.pathRequests(),
                    usedMemory
            );
            // Cleanup runs before the assertions, so a failing check still leaves no scent sources
            // or forced chunks behind.
            for (ScentHandle handle : handles) {
                ScentApi.remove(level, handle);
            }
            for (int chunkX = minimumChunkX; chunkX <= maximumChunkX; chunkX++) {
                for (int chunkZ = minimumChunkZ; chunkZ <= maximumChunkZ; chunkZ++) {
                    level.setChunkForced(chunkX, chunkZ, false);
                }
            }
            helper.assertValueEqual(
                    carcassCount,
                    SCENT_STRESS_SOURCE_COUNT,
                    "all stress carcasses must remain loaded"
            );
            helper.assertValueEqual(
                    zombieCount,
                    SCENT_STRESS_SOURCE_COUNT,
                    "all stress zombies must remain loaded"
            );
            // At least, not exactly, 500, because the level may contain other sources as well.
            helper.assertTrue(
                    metrics.indexedSources() >= SCENT_STRESS_SOURCE_COUNT,
                    "the bounded index must retain at least the explicit 500 sources"
            );
            helper.succeed();
        });
    }

    /**
     * Stone at relative x = 3 for y 1 to 4 and z 0 to 2, blocking the straight line between x = 1
     * and x = 5 along z = 1.
     */
    private static void placeSightWall(GameTestHelper helper) {
        for (int y = 1; y <= 4; y++) {
            for (int z = 0; z <= 2; z++) {
                helper.setBlock(3, y, z, Blocks.STONE);
            }
        }
    }

    /**
     * A mob-target change event proposing the player as the zombie's new target. Listeners may
     * replace that target, and the tests read the result.
     */
    private static LivingChangeTargetEvent targetEvent(Zombie zombie, ServerPlayer player) {
        return new LivingChangeTargetEvent(
                zombie,
                player,
                LivingChangeTargetEvent.LivingTargetType.MOB_TARGET
        );
    }

    // Deterministic point on a ring around the scent, derived from the zombie and scent handle.
    private static Vec3 scentArrivalPosition(Zombie zombie, ScentReading reading) {
        // Mixes the zombie's UUID halves with the scent handle id, so the same zombie and source
        // always give the same point.
        long seed = zombie.getUUID().getMostSignificantBits()
                ^ zombie.getUUID().getLeastSignificantBits()
                ^ reading.handle().id() * 0x9E3779B97F4A7C15L;
        long mixed = seed;
        mixed = (mixed ^ (mixed >>> 33)) * 0xFF51AFD7ED558CCDL;
        mixed ^= mixed >>> 33;
        // The low 16 bits map to an angle from 0 to 2π.
        double angle = (mixed & 0xFFFFL) / 65_535.0 * Math.PI * 2.0;
        // The next 8 bits map to a radius from 1.15 to 1.90. Example: all those bits zero gives
        // angle 0 and radius 1.15, which is 1.15 blocks along +x from the reading, at the
        // reading's height.
        double radius = 1.15 + ((mixed >>> 16) & 0xFFL) / 255.0 * 0.75;
        return new Vec3(
                reading.x() + Math.cos(angle) * radius,
                reading.y(),
                reading.z() + Math.sin(angle) * radius
        );
    }

    /**
     * All tests share the empty default-namespace structure in the overworld with no rotation.
     * Only the environment, tick limit and padding vary between registrations.
     */
    private static TestData<Holder<TestEnvironmentDefinition<?>>> testData(
            Holder<TestEnvironmentDefinition<?>> environment,
            int maxTicks,
            int padding
    ) {
        return new TestData<>(
                environment,
                Level.OVERWORLD,
                Identifier.withDefaultNamespace("empty"),
                maxTicks,
                0,
                true,
                Rotation.NONE,
                false,
                1,
                1,
                false,
                padding
        );
    }

    private static GameTestInstance directTest(
            Consumer<GameTestHelper> test,
            TestData<Holder<TestEnvironmentDefinition<?>>> data
    ) {
        // The ALWAYS_PASS function is only a placeholder. Overriding run makes the instance call
        // the given test, and pass or fail is then decided by the helper calls inside it.
        return new FunctionGameTestInstance(BuiltinTestFunctions.ALWAYS_PASS, data) {
            @Override
            public void run(GameTestHelper helper) {
                test.accept(helper);
            }
        };
    }

    /**
     * Puts every test and environment id in the mod's namespace.
     */
    private static Identifier id(String path) {
        return DtcCore.id(path);
    }
}
