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
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.gametest.GameTestHooks;

import org.slf4j.Logger;

/**
 * NeoForge gametests covering carcasses, harvesting, zombie scent and targeting, block and door
 * HP, repair, tool tiers and brawling.
 */
public final class DtcCoreGameTests {
    /** What the repair-state adapter saw, including the sparse record committed at signal time. */
    private record RepairSignalObservation(int repairedMilliHp, int remainingDamageMilliHp, int committedDamageMilliHp,
            boolean recordPresent) {}
    private static final Identifier ENVIRONMENT = id("empty_environment");
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Keyed by absolute BlockPos.asLong(), one entry per position. Tests remove their entry after
     * reading it, so a later signal at the same spot cannot be confused with an earlier one.
     */
    private static final Map<Long, RepairSignalObservation> REPAIR_SIGNAL_OBSERVATIONS = new ConcurrentHashMap<>();
    private static final BlockHpApi.RepairStateAdapter GAME_TEST_REPAIR_ADAPTER =
            (level, pos, state, repairedMilliHp, remainingDamageMilliHp) -> {
                // The snapshot is taken inside the signal, so the observation shows whether the
                // repair had already written its sparse record. With no record, committed damage
                // is 0 and recordPresent is false, which is what a completed repair expects.
                Optional<BlockHpApi.Snapshot> snapshot = BlockHpApi.snapshot(level, pos);
                REPAIR_SIGNAL_OBSERVATIONS.put(pos.asLong(), new RepairSignalObservation(repairedMilliHp,
                        remainingDamageMilliHp,
                        snapshot.map(current -> current.diskRecord().damageMilliHp()).orElse(0),
                        snapshot.isPresent()));
            };
    /**
     * Static holder only, never instantiated.
     */
    private DtcCoreGameTests() {}

    /**
     * The listener is added only when gametests are enabled, so normal runs register no tests or
     * environments.
     */
    public static void register(IEventBus bus) { if (GameTestHooks.isGametestEnabled()) bus.addListener(DtcCoreGameTests::registerTests); }

    /**
     * Registers the shared environment and the per-scenario environments first, then every test
     * against its environment.
     */
    private static void registerTests(RegisterGameTestsEvent event) {
        // Each environment here is an AllOf with no members, so it adds no setup of its own.
        var env = event.registerEnvironment(ENVIRONMENT, new TestEnvironmentDefinition.AllOf());
        var scentEnv = event.registerEnvironment(id("reachable_scent_environment"), new TestEnvironmentDefinition.AllOf());
        var boundedScentEnv = event.registerEnvironment(id("bounded_scent_environment"), new TestEnvironmentDefinition.AllOf());
        var priorityEnv = event.registerEnvironment(id("target_priority_environment"), new TestEnvironmentDefinition.AllOf());
        var feedingEnv = event.registerEnvironment(id("carcass_feeding_environment"), new TestEnvironmentDefinition.AllOf());
        var playerScentEnv = event.registerEnvironment(id("player_scent_environment"), new TestEnvironmentDefinition.AllOf());
        var stressEnv = event.registerEnvironment(id("combined_stress_environment"), new TestEnvironmentDefinition.AllOf());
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
        register(event, env, "task26_harvest_hold_completion_cannot_chain", DtcCoreGameTests::harvestHoldCompletionCannotChain, 2000, 2);
        register(event, env, "task26_table_key_main_quarter", helper -> tableKeyProcessesOnce(helper, InteractionHand.MAIN_HAND), 240, 2);
        register(event, env, "task26_table_key_offhand_quarter", helper -> tableKeyProcessesOnce(helper, InteractionHand.OFF_HAND), 240, 2);
        register(event, env, "task26_table_key_rejects_invalid_targets", DtcCoreGameTests::tableKeyRejectsInvalidTargets);
        register(event, env, "task26_legacy_knife_ids_keep_damage", DtcCoreGameTests::legacyKnifeIdsKeepDamage);
        register(event, env, "carcass_decay_is_timestamp_derived", DtcCoreGameTests::decayIsTimestampDerived);
        register(event, scentEnv, "zombie_investigates_reachable_scent", DtcCoreGameTests::zombieInvestigatesReachableScent, 120, 64);
        register(event, boundedScentEnv, "zombie_ignores_scent_outside_source_range", DtcCoreGameTests::zombieIgnoresScentOutsideSourceRange, 120, 64);
        register(event, priorityEnv, "zombie_target_preempts_scent_goal", DtcCoreGameTests::zombieTargetPreemptsScentGoal, 120, 64);
        register(event, feedingEnv, "zombie_feeds_on_reachable_carcass", DtcCoreGameTests::zombieFeedsOnReachableCarcass, 120, 64);
        register(event, playerScentEnv, "multiple_raw_meat_players_stay_bounded", DtcCoreGameTests::multipleRawMeatPlayersStayBounded, 120, 64);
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
        register(event, env, "repair_hammer_consumes_only_on_completion", DtcCoreGameTests::repairHammerConsumesOnlyOnCompletion, 120, 2);
        register(event, env, "repair_hammer_intercepts_door_activation", DtcCoreGameTests::repairHammerInterceptsDoorActivation);
        register(event, env, "copper_doors_require_copper_for_repair", DtcCoreGameTests::copperDoorsRequireCopperForRepair);
        register(event, env, "weapon_registry_audit_has_no_silent_gaps", DtcCoreGameTests::weaponRegistryAuditHasNoSilentGaps);
        register(event, env, "canonical_tier_matrix_resolves_all_36_slots", DtcCoreGameTests::canonicalTierMatrixResolvesAll36Slots);
        register(event, env, "stack_tiers_are_single_persistent_and_uniform_in_creative", DtcCoreGameTests::stackTiersAreSinglePersistentAndUniformInCreative);
        register(event, env, "standard_ranged_weapons_receive_persistent_tiers", DtcCoreGameTests::standardRangedWeaponsReceivePersistentTiers);
        register(event, env, "repair_recipe_preserves_tier_and_rejects_mixed_tiers", DtcCoreGameTests::repairRecipePreservesTierAndRejectsMixedTiers);
        register(event, env, "stack_tier_survives_world_storage_codec", DtcCoreGameTests::stackTierSurvivesWorldStorageCodec);
        register(event, env, "brawling_is_short_single_target_and_non_sweeping", DtcCoreGameTests::brawlingIsShortSingleTargetAndNonSweeping, 120, 4);
        register(event, env, "brawling_dps_and_t6_zombie_damage_are_bounded", DtcCoreGameTests::brawlingDpsAndT6ZombieDamageAreBounded);
        register(event, env, "dual_knuckles_have_bounded_damage_bonus", DtcCoreGameTests::dualKnucklesHaveBoundedDamageBonus);
        register(event, env, "brawling_targets_armored_modded_zombies_and_pvp", DtcCoreGameTests::brawlingTargetsArmoredModdedZombiesAndPvp, 160, 8);
        register(event, env, "all_brawling_items_damage_persistent_blocks", DtcCoreGameTests::allBrawlingItemsDamagePersistentBlocks);
        register(event, env, "netherite_shovel_all_tiers_follow_earth_contract", DtcCoreGameTests::netheriteShovelAllTiersFollowEarthContract);
        register(event, env, "instabreak_plants_break_with_every_held_item", DtcCoreGameTests::instabreakPlantsBreakWithEveryHeldItem);
        register(event, env, "phase_six_protection_is_permanent_non_item_state", DtcCoreGameTests::phaseSixProtectionIsPermanentNonItemState);
        register(event, stressEnv, "combined_500_carcass_500_zombie_500_source_stress", DtcCoreGameTests::combinedStress, 180, 80);
    }

    private static void blockHpDamageInterruptRepairDestroy(GameTestHelper helper) {
        BlockPos pos = new BlockPos(1, 1, 1); helper.setBlock(pos, Blocks.OAK_PLANKS); BlockPos absolute = helper.absolutePos(pos);
        // Routes repair signals for oak planks to the recording adapter. This is registered again
        // on every run of the test.
        BlockHpApi.registerRepairStateAdapter(BuiltInRegistries.BLOCK.getKey(Blocks.OAK_PLANKS), GAME_TEST_REPAIR_ADAPTER);
        // Drops any observation left at this position by an earlier run. Otherwise the null checks
        // below could pass without this repair having signalled.
        REPAIR_SIGNAL_OBSERVATIONS.remove(absolute.asLong());
        var first = BlockHpApi.damage(helper.getLevel(), absolute, 30.0D, 0.0D, BlockHpApi.DamageKind.MELEE, null);
        helper.assertTrue(first.accepted() && !first.destroyed(), "a first hit must create a persistent sparse record");
        // Current HP after one 30-damage hit. The checks that follow compare against this value.
        int damaged = BlockHpApi.snapshot(helper.getLevel(), absolute).orElseThrow().currentHp();
        helper.assertTrue(damaged < 300, "wood must retain damage after the attack stops");
        // A second read without any new damage must return the same HP, because damage is stored
        // and not healed between hits.
        helper.assertValueEqual(BlockHpApi.snapshot(helper.getLevel(), absolute).orElseThrow().currentHp(), damaged,
                "no free regeneration may occur between attacks");
        // Damage in milli-HP, captured before the repair so the expected remaining damage can be
        // computed exactly.
        int beforeRepairMilliHp = BlockHpApi.snapshot(helper.getLevel(), absolute).orElseThrow().diskRecord().damageMilliHp();
        // Repair takes whole HP while the signal reports milli-HP. For example, 10 HP is expected
        // back as 10_000 milli-HP.
        helper.assertTrue(BlockHpApi.repair(helper.getLevel(), absolute, 10) > 0, "repair must restore HP");
        var partialObservation = REPAIR_SIGNAL_OBSERVATIONS.remove(absolute.asLong());
        helper.assertTrue(partialObservation != null, "partial repair must publish its repair-state signal");
        helper.assertValueEqual(partialObservation.repairedMilliHp(), 10_000,
                "partial repair signal used rounded HP instead of exact milli-HP");
        // Remaining damage is the damage before the repair minus exactly what was restored. For
        // example, 25_000 before and 10_000 restored must report 15_000.
        helper.assertValueEqual(partialObservation.remainingDamageMilliHp(), beforeRepairMilliHp - 10_000,
                "partial repair signal reported the wrong remaining damage");
        // Committed damage is read from the record during the signal. Equality means the record
        // was updated before the adapter ran.
        helper.assertTrue(partialObservation.recordPresent()
                && partialObservation.committedDamageMilliHp() == partialObservation.remainingDamageMilliHp(),
                "partial repair signal ran before the updated sparse record was committed");
        helper.assertTrue(BlockHpApi.snapshot(helper.getLevel(), absolute).orElseThrow().currentHp() > damaged,
                "repair must increase current HP");
        // What is still damaged after the partial repair, and so what a full repair should report
        // as restored.
        int middleRepairMilliHp = BlockHpApi.snapshot(helper.getLevel(), absolute).orElseThrow().diskRecord().damageMilliHp();
        // 10_000 HP is far more than any damage left. The repair is expected to restore only the
        // outstanding damage captured just above and then remove the record.
        BlockHpApi.repair(helper.getLevel(), absolute, 10_000);
        var completedObservation = REPAIR_SIGNAL_OBSERVATIONS.remove(absolute.asLong());
        helper.assertTrue(completedObservation != null, "full repair must publish its repair-state signal");
        // The signal must carry the clamped amount actually restored, not the oversized request.
        helper.assertValueEqual(completedObservation.repairedMilliHp(), middleRepairMilliHp,
                "full repair signal reported the requested instead of actual milli-HP");
        helper.assertValueEqual(completedObservation.remainingDamageMilliHp(), 0,
                "full repair signal must report zero remaining damage");
        // After a full repair the record must already be gone when the signal fires, so the
        // snapshot is empty and committed damage falls back to 0.
        helper.assertTrue(!completedObservation.recordPresent() && completedObservation.committedDamageMilliHp() == 0,
                "full repair signal ran before the sparse record was removed");
        helper.assertTrue(BlockHpApi.snapshot(helper.getLevel(), absolute).isEmpty(), "full repair must remove the sparse record");
        // Damage far above the block's HP drives it to zero in one call and must destroy it.
        helper.assertTrue(BlockHpApi.damage(helper.getLevel(), absolute, 10_000.0D, 1.0D, BlockHpApi.DamageKind.ZOMBIE, null).destroyed(), "zero HP must destroy the block");
        // Destruction must leave air, not a placeholder block.
        helper.assertTrue(helper.getLevel().getBlockState(absolute).isAir(), "zero HP must leave no replacement frame block");
        helper.succeed();
    }

    /** Every tier of netherite shovel must clear shovel-tagged ground in one or two hits. */
    private static void netheriteShovelAllTiersFollowEarthContract(GameTestHelper helper) {
        // Every entry must stay in the vanilla shovel tag, which is checked per placement below.
        List<Block> soils = List.of(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.DIRT_PATH, Blocks.SAND,
                Blocks.RED_SAND, Blocks.GRAVEL, Blocks.CLAY, Blocks.MUD, Blocks.SNOW_BLOCK,
                Blocks.SOUL_SAND, Blocks.SOUL_SOIL, Blocks.COARSE_DIRT);
        // Must stay a subset of soils. A block listed only here is never placed, so its one-hit
        // rule is never checked.
        Set<Block> looseBulk = Set.of(Blocks.SAND, Blocks.RED_SAND,
                Blocks.SNOW_BLOCK, Blocks.SOUL_SAND, Blocks.SOUL_SOIL);
        BlockPos pos = new BlockPos(1, 1, 1);
        BlockPos absolute = helper.absolutePos(pos);
        for (ToolTier tier : ToolTier.values()) {
            for (Block soil : soils) {
                helper.setBlock(pos, soil);
                // Guards the premise of the test. If a block leaves the shovel tag, the failure
                // names the block instead of showing up as a hit-count mismatch.
                helper.assertTrue(helper.getLevel().getBlockState(absolute).is(BlockTags.MINEABLE_WITH_SHOVEL),
                        soil + " must remain in Minecraft's shovel tag");
                // A fresh stack for every soil and tier keeps wear and tier from an earlier
                // iteration out of the result.
                ItemStack shovel = new ItemStack(Items.NETHERITE_SHOVEL);
                TieredToolSystem.setTier(shovel, tier.number());
                int hits = 0;
                // The cap of 4 stops a block that never breaks from looping forever. It sits above
                // 2 so that too many hits show up as a failed count instead of a hang.
                while (!helper.getLevel().getBlockState(absolute).isAir() && hits < 4) {
                    hits++;
                    var result = BlockHpApi.damageWithItem(helper.getLevel(), absolute, shovel,
                            0.0D, false, BlockHpApi.DamageKind.MINING, null, UUID.randomUUID());
                    helper.assertTrue(result.accepted(), "netherite shovel damage must be accepted for " + soil);
                }
                helper.assertTrue(hits >= 1 && hits <= 2, "normal shovel ground must take about 1-2 hits: "
                        + soil + " at " + tier + " took " + hits);
                // Stricter rule on top of the 1–2 hit bound. At tier 5 and above, loose bulk soils
                // must break in exactly one hit.
                if (tier.number() >= 5 && looseBulk.contains(soil)) {
                    helper.assertValueEqual(hits, 1, "T5-T6 netherite shovel must one-hit soft ground " + soil);
                }
                // Catches the loop ending at the cap with the block still standing.
                helper.assertTrue(helper.getLevel().getBlockState(absolute).isAir(),
                        "bounded shovel impacts must remove " + soil + " at " + tier);
            }
        }
        helper.succeed();
    }

}
