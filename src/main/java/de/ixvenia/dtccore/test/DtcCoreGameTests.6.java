package de.ixvenia.dtccore.test;

import de.ixvenia.dtccore.data.AnimalYieldDataManager;
import de.ixvenia.dtccore.data.ToolQuality;
import de.ixvenia.dtccore.entity.CarcassEntity;
import de.ixvenia.dtccore.registry.ModEffects;
import de.ixvenia.dtccore.registry.ModEntities;
import de.ixvenia.dtccore.registry.ModItems;
import de.ixvenia.dtccore.survival.harvesting.ButcheringTools;
import de.ixvenia.dtccore.survival.harvesting.HarvestAction;
import de.ixvenia.dtccore.survival.harvesting.QuarterData;
import de.ixvenia.dtccore.survival.hygiene.BloodyHandsService;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/**
 * Game tests for carcass harvesting, butchering tool resolution and the held harvest key. Every
 * butchering case builds its own carcass through butcheringFixture, so each case starts with 100
 * hide, 100 meat and 100 bone.
 */
public final class DtcCoreGameTests {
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

    /**
     * Age -24000 makes the cow a baby, and 1000 damage kills it outright. After four ticks no
     * carcass may exist, so juvenile deaths must never turn into a carcass.
     */
    private static void babyCowFallsBack(final GameTestHelper helper) {
        final Cow cow = spawnAt(helper, EntityTypes.COW, 1.0D, 2.0D, 1.0D,
                EntitySpawnReason.EVENT);
        cow.setAge(-24_000);
        cow.hurtServer(helper.getLevel(),
                helper.getLevel().damageSources().generic(), 1000.0F);
        helper.runAfterDelay(4L, () -> {
            helper.assertValueEqual(helper.getEntities(ModEntities.ANIMAL_CARCASS.get()).size(), 0,
                    "baby cows must use the configured vanilla fallback");
            helper.succeed();
        });
    }

    /**
     * Checks that a honey bottle ends the food poisoning effect and that tryCureInfection reports
     * success.
     */
    private static void honeyCuresDtcInfection(final GameTestHelper helper) {
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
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
     * Runs the full skin, butcher, debone and quarter chain once for each skill rank. The knife at
     * simple quality adds nothing at rank 0, so any change in output comes from the rank alone.
     */
    private static void cleanDressingCarcassAndQuartersAreOnce(final GameTestHelper helper) {
        final ButcheringTools.Profile profile = new ButcheringTools.Profile(
                ButcheringTools.Category.KNIFE, ToolQuality.SIMPLE);
        final UUID player = UUID.randomUUID();
        final long now = helper.getLevel().getGameTime();
        // Ranks 0 to 5 inclusive give six cases. Each rank adds 20 to the base of 100, so rank 3
        // expects 160 and rank 5 expects 200.
        for (int rank = 0; rank <= 5; rank++) {
            final int expected = 100 + rank * 20;
            final CarcassEntity corpse = butcheringFixture(helper);
            // The lock belongs to this player under stage number 1. The next call completes under
            // the same number but with a random worker, so it must be refused even though it
            // passes a rank.
            helper.assertTrue(corpse.tryLock(player, 1, HarvestAction.SKIN, now, 1), "skin lock");
            helper.assertTrue(corpse.completeAction(UUID.randomUUID(), 1,
                            HarvestAction.SKIN, profile, now, rank).isEmpty(),
                    "rank cannot bypass the actual worker lock");
            // A refused completion must leave the resource untouched.
            helper.assertValueEqual(corpse.remainingHide(), 100,
                    "denied worker cannot consume hide");
            helper.assertValueEqual(countLoot(corpse.completeAction(player, 1,
                            HarvestAction.SKIN, profile, now, rank), Items.LEATHER),
                    expected, "rank reaches real hide output");
            // A second completion under the same lock must return nothing, so a stage pays out
            // only once.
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

            final CarcassEntity quarterSource = butcheringFixture(helper);
            helper.assertTrue(quarterSource.tryLock(player, 4, HarvestAction.SKIN, now, 1),
                    "quarter skin lock");
            // Skinning comes first, as in the other paths; its loot is not checked here.
            quarterSource.completeAction(player, 4, HarvestAction.SKIN, profile, now, rank);
            helper.assertTrue(quarterSource.tryLock(player, 5, HarvestAction.QUARTER, now, 1),
                    "quarter lock");
            // Quarter stacks that fromStack cannot read are dropped by flatMap, which would then
            // fail the size check.
            final List<QuarterData> quarters = quarterSource.completeAction(
                            player, 5, HarvestAction.QUARTER, profile, now, rank)
                    .stream().map(QuarterData::fromStack)
                    .flatMap(java.util.Optional::stream).toList();
            // Four packages at every rank: the rank changes the meat stored in each package, not
            // how many packages there are.
            helper.assertValueEqual(quarters.size(), 4,
                    "skill changes stored meat, not package count");
            helper.assertValueEqual(quarters.stream().mapToInt(QuarterData::meatAmount).sum(),
                    expected, "stored quarter amounts include the skill exactly once");
            for (final QuarterData quarter : quarters) {
                // Writing a quarter back to a stack and reading it again must keep its amount. A
                // codec that applied the rank again would inflate every round trip.
                helper.assertValueEqual(QuarterData.fromStack(quarter.toStack())
                                .orElseThrow().meatAmount(), quarter.meatAmount(),
                        "stored amount survives its item codec without a second rank");
            }
            helper.assertTrue(quarterSource.completeAction(player, 5, HarvestAction.QUARTER,
                            profile, now, rank).isEmpty(), "repeated quarter callback cannot duplicate meat");
            // Quartering takes all of the source meat.
            helper.assertValueEqual(quarterSource.remainingMeat(), 0,
                    "quartering consumes the source resource");
            quarterSource.discard();
        }
        helper.succeed();
    }

    /**
     * Checks that item tags decide both the tool category and the real yield, and that tags from
     * other mods are honoured or overridden as intended.
     */
    private static void butcheringTagsDriveActualYields(final GameTestHelper helper) {
        final net.minecraft.tags.TagKey<net.minecraft.world.item.Item> goodTag =
                net.minecraft.tags.TagKey.create(Registries.ITEM,
                        de.ixvenia.dtccore.DtcCore.id("butchering_tools/materials/good"));
        // If any entry of the good material tag failed to resolve, these items would quietly drop
        // out of the tag.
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
        // These values are checked for leather, beef and bone alike, each measured against the
        // fixture's 100. For example, the iron sword keeps 80, and flint, the hoe and the spear
        // all fall to OTHER yet differ through material.
        final int[] expectedMeat = {80, 60, 50, 30, 50, 55};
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
            // The empty-stack profile is unsuitable, so this completion must yield nothing, leave
            // the carcass unskinned and keep all 100 hide. The lock survives this, because the
            // next call under the same number 1 succeeds.
            helper.assertTrue(corpse.completeAction(player, 1, HarvestAction.SKIN,
                            ButcheringTools.forStack(ItemStack.EMPTY), now).isEmpty()
                            && !corpse.isSkinned() && corpse.remainingHide() == 100,
                    "unsuitable completion must neither yield nor consume resources");
            final List<ItemStack> leather = corpse.completeAction(player, 1,
                    HarvestAction.SKIN, profile, now);
            helper.assertValueEqual(countLoot(leather, Items.LEATHER), expectedMeat[i],
                    "loaded category/material must reach actual skin output exactly once");
            helper.assertTrue(corpse.completeAction(player, 1,
                    HarvestAction.SKIN, profile, now).isEmpty(),
                    "repeating the completion must not duplicate skin output");

            helper.assertTrue(corpse.tryLock(player, 2,
                    HarvestAction.BUTCHER, now, 1), "fixture butcher lock failed");
            final List<ItemStack> meat = corpse.completeAction(player, 2,
                    HarvestAction.BUTCHER, profile, now);
            helper.assertValueEqual(countLoot(meat, Items.BEEF), expectedMeat[i],
                    "tool category must reach actual fresh meat output");
            helper.assertTrue(corpse.tryLock(player, 3,
                    HarvestAction.DEBONE, now, 1), "fixture debone lock failed");
            final List<ItemStack> bones = corpse.completeAction(player, 3,
                    HarvestAction.DEBONE, profile, now);
            helper.assertValueEqual(countLoot(bones, Items.BONE), expectedMeat[i],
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
            helper.assertValueEqual(quarterMeat, expectedMeat[i],
                    "quarter packages must store the same category-adjusted meat exactly once");
            quarterCorpse.discard();
        }
        // A material or quality alone must not make an item a butchering tool.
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
        // getOptional is empty when the item is not registered, so these checks are skipped
        // silently and the test still passes without those mods.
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
     * Adds up the counts of every matching stack, so output split across several stacks is still
     * counted in full. An empty list gives 0.
     */
    private static int countLoot(
            final List<ItemStack> loot,
            final net.minecraft.world.item.Item item
    ) {
        return loot.stream().filter(stack -> stack.is(item))
                .mapToInt(ItemStack::getCount).sum();
    }

    private static CarcassEntity butcheringFixture(
            final GameTestHelper helper
    ) {
        // Copies the loaded cow yield definition and changes only the two arguments after
        // specialResources. Every other field follows the data as loaded.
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
        // This cow is never added to the level. It only serves as the source for initializeFrom.
        final Cow cow = EntityTypes.COW.create(helper.getLevel(), EntitySpawnReason.EVENT);
        helper.assertTrue(cow != null, "cow template must exist");
        final Vec3 position = helper.absoluteVec(new Vec3(0.5D, 3.0D, 0.5D));
        final var chunk = ChunkPos.containing(BlockPos.containing(position));
        // The chunk must already be loaded and ticking entities before addFreshEntity; the lookups
        // by ID and UUID below rely on the carcass being added there.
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
        // No gravity and no velocity keep the carcass where it was placed; the timeout test
        // asserts that it has not moved.
        carcass.setNoGravity(true);
        carcass.setDeltaMovement(Vec3.ZERO);
        helper.assertTrue(helper.getLevel().addFreshEntity(carcass), "fixture carcass must be loaded");
        // handleHarvestKey addresses the carcass by entity ID, so the carcass must be resolvable
        // by ID before any key input.
        helper.assertTrue(helper.getLevel().getEntity(carcass.getId()) == carcass,
                "fixture carcass must be visible by entity ID before network input");
        helper.assertTrue(helper.getLevel().getEntity(carcass.getUUID()) == carcass,
                "fixture carcass must be visible by UUID before network input");
        return carcass;
    }

    private static ServerPlayer butcheringPlayer(
            final GameTestHelper helper,
            final CarcassEntity carcass
    ) {
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.setGameMode(GameType.SURVIVAL);
        player.setNoGravity(true);
        // The player stands 1.5 blocks from the carcass along negative z, inside a 3-block reach.
        player.setPos(carcass.position().add(0.0D, 0.0D, -1.5D));
        player.lookAt(EntityAnchorArgument.Anchor.EYES,
                carcass.getBoundingBox().getCenter());
        // The previous-tick rotation is set to the new aim, so a view interpolated between ticks
        // does not swing back to the spawn rotation.
        player.yRotO = player.getYRot();
        player.xRotO = player.getXRot();
        final Vec3 eye = player.getEyePosition();
        // 9.0 is a 3-block reach squared.
        helper.assertTrue(eye.distanceToSqr(carcass.getBoundingBox().getCenter()) <= 9.0D,
                "fixture carcass must be in native harvest reach");
        helper.assertTrue(player.hasLineOfSight(carcass),
                "fixture player must have unobstructed line of sight to the carcass");
        // The box is widened by 0.15 and the ray runs 3.2 blocks from the eye along the view. This
        // only asserts that the aim really hits the carcass.
        final var selectionBox = carcass.getBoundingBox().inflate(0.15D);
        helper.assertTrue(selectionBox.clip(eye, eye.add(player.getViewVector(1.0F)
                .scale(3.2D))).isPresent(),
                "fixture player's native head/pitch ray must intersect the carcass");
        return player;
    }

    /**
     * A carcass ID counts as a press or heartbeat, and -1 counts as a release. After a refusal,
     * later presses stay ignored until a release, even once a tool is held. While a stage is
     * active, a repeated press is a heartbeat and must not toggle it off.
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

    /**
     * Work locked by another worker is refused. The refusal must keep that worker's lock, and
     * freeing the lock must not restart the press that was refused.
     */
    private static void harvestHoldForeignLockRequiresRelease(final GameTestHelper helper) {
        final CarcassEntity carcass = butcheringFixture(helper);
        final ServerPlayer player = butcheringPlayer(helper, carcass);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        final UUID otherWorker = UUID.randomUUID();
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

    /**
     * A new hold straight after a release falls in the cooldown. By 9 ticks the cooldown has
     * expired, but the press that was refused stays refused until the key is released.
     */
    private static void harvestHoldCooldownRequiresRelease(final GameTestHelper helper) {
        final CarcassEntity carcass = butcheringFixture(helper);
        final ServerPlayer player = butcheringPlayer(helper, carcass);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        de.ixvenia.dtccore.server.TimedInteractionService.handleHarvestKey(
                player, carcass.getId());
        helper.assertTrue(de.ixvenia.dtccore.server.TimedInteractionService.isActive(player),
                "first hold must start");
        de.ixvenia.dtccore.server.TimedInteractionService.handleHarvestKey(player, -1);
        de.ixvenia.dtccore.server.TimedInteractionService.handleHarvestKey(
                player, carcass.getId());
        helper.assertFalse(de.ixvenia.dtccore.server.TimedInteractionService.isActive(player),
                "immediate new hold is in cooldown");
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

    /**
     * A started stage with no further heartbeat must still be active at 14 ticks and cancelled at
     * 16, which puts the boundary at 15 ticks. The skin stage of the fixture must take longer than
     * that, or it would finish first.
     */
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
        // Fires the player post-tick event by hand every tick so the service's per-tick check runs
        // for the mock player.
        helper.onEachTick(() -> net.neoforged.neoforge.common.NeoForge.EVENT_BUS
                .post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Post(player)));
        helper.runAfterDelay(14L, () -> {
            helper.assertTrue(helper.getLevel().getGameTime() - start < 15L,
                    "before watchdog boundary");
            helper.assertValueEqual(carcass.position(), fixedPosition,
                    "fixture must not drift before timeout");
            helper.assertTrue(de.ixvenia.dtccore.server.TimedInteractionService.isActive(player),
                    "stage must remain active immediately before heartbeat timeout");
        });
        helper.runAfterDelay(16L, () -> {
            helper.assertTrue(helper.getLevel().getGameTime() - start >= 15L,
                    "watchdog time precondition");
            helper.assertFalse(de.ixvenia.dtccore.server.TimedInteractionService.isActive(player),
                    "missing heartbeat must cancel");
            helper.assertFalse(carcass.isSkinned(),
                    "watchdog must cancel before short fixture skin completes");
            // After a timeout, a late press counts as a new press after a refusal, so it must not
            // bring the stage back without a release.
            de.ixvenia.dtccore.server.TimedInteractionService.handleHarvestKey(
                    player, carcass.getId());
            helper.assertFalse(de.ixvenia.dtccore.server.TimedInteractionService.isActive(player),
                    "late heartbeat must not revive stage");
            de.ixvenia.dtccore.server.TimedInteractionService.handleHarvestKey(player, -1);
            carcass.discard();
            helper.succeed();
        });
    }

}
