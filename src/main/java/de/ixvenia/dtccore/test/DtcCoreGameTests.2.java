package de.ixvenia.dtccore.test;

import com.mojang.logging.LogUtils;
import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.api.DangerZone;
import de.ixvenia.dtccore.api.ProtectionApi;
import de.ixvenia.dtccore.api.ProtectionType;
import de.ixvenia.dtccore.blockhp.BlockHpProfiles;
import de.ixvenia.dtccore.item.TieredBrawlingItem;
import de.ixvenia.dtccore.registry.ModAttachments;
import de.ixvenia.dtccore.registry.ModDataComponents;
import de.ixvenia.dtccore.registry.ModItems;
import de.ixvenia.dtccore.survival.hazard.DangerPlayerData;
import de.ixvenia.dtccore.tier.TierDistribution;
import de.ixvenia.dtccore.tier.TieredToolSystem;
import de.ixvenia.dtccore.tier.ToolFamily;
import de.ixvenia.dtccore.tier.ToolTier;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RepairItemRecipe;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AnvilUpdateEvent;

import org.slf4j.Logger;

public final class DtcCoreGameTests {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Every brawling item reaches the persistent block-HP path.
     */
    private static void allBrawlingItemsDamagePersistentBlocks(final GameTestHelper helper) {
        final List<ItemStack> stacks = List.of(
                new ItemStack(ModItems.HAND_WRAPS.get()),
                new ItemStack(ModItems.IRON_KNUCKLES.get()),
                new ItemStack(ModItems.NETHERITE_KNUCKLES.get()));
        for (int index = 0; index < stacks.size(); index++) {
            // Each item gets its own block at x = 1, 2 and 3, so one item's damage never shows up
            // in another item's snapshot.
            final var relative = new net.minecraft.core.BlockPos(1 + index, 2, 2);
            final var absolute = helper.absolutePos(relative);
            helper.setBlock(relative, Blocks.OAK_PLANKS);
            final var stack = stacks.get(index);
            TieredToolSystem.setTier(stack, 3);
            // The base damage argument is 0.0, yet the snapshot must show positive millihp. The
            // damage must therefore come from the item and its Tier 3.
            helper.assertTrue(BlockHpApi.damageWithItem(
                            helper.getLevel(), absolute, stack, 0.0D, false, BlockHpApi.DamageKind.MELEE, null, UUID.randomUUID()).accepted(),
                    stack.getItem() + " did not reach the persistent block-damage path");
            helper.assertTrue(BlockHpApi.snapshot(helper.getLevel(), absolute).orElseThrow().diskRecord().damageMilliHp() > 0,
                    stack.getItem() + " produced no persistent millihp block damage");
        }
        helper.succeed();
    }

    /**
     * A protection grant is persistent player state, idempotent and fills its associated timer.
     */
    private static void phaseSixProtectionIsPermanentNonItemState(final GameTestHelper helper) {
        final var player = helper.makeMockServerPlayerInLevel();
        // Starting at 120 makes the fill to 3,600 observable as a change.
        final var initial = DangerPlayerData.initial()
                .withRemaining(DangerZone.BURNT_FOREST, 120);
        player.setData(ModAttachments.DANGER_STATE, initial);

        helper.assertTrue(ProtectionApi.grant(player, ProtectionType.SMOKE_FILTER), "first protection claim must change persistent state");
        // A second grant of the same protection must report no change and return false.
        helper.assertFalse(ProtectionApi.grant(player, ProtectionType.SMOKE_FILTER), "duplicate protection claim must be idempotent");
        final var state = player.getData(ModAttachments.DANGER_STATE);
        helper.assertTrue(state.hasProtection(ProtectionType.SMOKE_FILTER), "smoke-filter bit must remain present");
        helper.assertValueEqual(state.remaining(DangerZone.BURNT_FOREST), 3_600,
                "grant must fill its associated timer");
        // The round trip goes through NBT and compares by equality, so every protection bit and
        // timer must be encoded.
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
        player.setGameMode(GameType.SURVIVAL);
        player.setPos(helper.absoluteVec(new Vec3(1.5D, 2.0D, 1.5D)));
        final var plants = List.of(Blocks.SHORT_GRASS, Blocks.TALL_GRASS, Blocks.FERN,
                Blocks.DANDELION, Blocks.POPPY, Blocks.BLUE_ORCHID, Blocks.RED_MUSHROOM,
                Blocks.AZURE_BLUET, Blocks.CORNFLOWER, Blocks.OXEYE_DAISY);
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
        // The dirt gives every plant a valid support block for the whole loop.
        helper.setBlock(relative.below(), Blocks.DIRT);
        // Plant i is paired with held item i, so heldItems must hold at least as many entries as
        // plants. Both currently list ten.
        for (int index = 0; index < plants.size(); index++) {
            final var plant = plants.get(index);
            helper.setBlock(relative, plant);
            player.setItemInHand(InteractionHand.MAIN_HAND, heldItems.get(index));
            // A plant eligible for block HP would only take damage from a hit instead of breaking,
            // so eligibility is ruled out first.
            helper.assertFalse(BlockHpProfiles.isEligible(helper.getLevel().getBlockState(absolute)),
                    plant + " must stay outside persistent block HP");
            // destroyBlock must return true on the very first call. A partial break or a
            // Survival-mode refusal fails here.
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
        // Whether Survival Instinct is loaded decides which slots may be absent and the expected
        // total.
        final boolean survivalInstinct = net.neoforged.fml.ModList.get().isLoaded("survival_instinct");
        int present = 0;
        for (int family = 0; family < slotItems.length; family++) {
            for (int tierIndex = 0; tierIndex < slotItems[family].length; tierIndex++) {
                final var id = net.minecraft.resources.Identifier.parse(slotItems[family][tierIndex]);
                final var item = BuiltInRegistries.ITEM.getValue(id);
                // An unknown id resolves to AIR or null. Such a gap is tolerated only for a
                // survival_instinct id while that mod is not loaded. Any other absent id fails the
                // test.
                if (item == null || item == Items.AIR) {
                    helper.assertTrue(!survivalInstinct && id.getNamespace().equals("survival_instinct"),
                            "only optional Survival Instinct T4 items may be absent: " + id);
                    continue;
                }
                present++;
                final var generic = TieredToolSystem.resolve(item).orElseThrow(() -> new AssertionError("missing Tier mapping for " + id));
                helper.assertValueEqual(generic.family(), families[family], id + " must resolve to the intended family");
                // Every resolved item must accept all six Tiers, whatever its own material.
                for (final var tier : tiers) {
                    final var stack = new ItemStack(item);
                    TieredToolSystem.setTier(stack, tier.number());
                    helper.assertValueEqual(TieredToolSystem.resolve(stack).orElseThrow().tier(), tier,
                            id + " must support independent " + tier);
                }
            }
        }

        // 36 is six families by six Tiers. Without Survival Instinct, its five T4 entries (shovel,
        // axe, pickaxe, hoe and sword) are absent, leaving 31. The T4 spear is a b7_core item, so
        // it counts in both cases.
        helper.assertValueEqual(present, survivalInstinct ? 36 : 31,
                "the active registry must cover every available canonical matrix slot");
        final var stellium = new ItemStack(ModItems.STELLIUM_SPEAR.get());
        helper.assertValueEqual(stellium.getMaxDamage(), 821,
                "the Stellium spear base material must use the audited Stellium durability");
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
                (TieredBrawlingItem) ModItems.HAND_WRAPS.get(),
                (TieredBrawlingItem) ModItems.IRON_KNUCKLES.get(),
                (TieredBrawlingItem) ModItems.NETHERITE_KNUCKLES.get());
        // The regex catches any b7_core id that combines wraps or knuckles with tier_1 to tier_6.
        // Registering per-Tier variants would push the count above the three base ids.
        final long registeredBaseShapes = BuiltInRegistries.ITEM.keySet().stream()
                .filter(id -> id.getNamespace().equals("b7_core"))
                .filter(id -> id.getPath().equals("hand_wraps")
                        || id.getPath().equals("iron_knuckles")
                        || id.getPath().equals("netherite_knuckles")
                        || id.getPath().matches(".*(wraps|knuckles).*tier_[1-6].*"))
                .count();
        helper.assertValueEqual(registeredBaseShapes, 3L,
                "exactly three brawling base IDs must exist, never 18 tier variants");

        for (final var item : brawlingItems) {
            for (final var tier : ToolTier.values()) {
                final var stack = new ItemStack(item);
                // Base capacity must be read before setTier, because afterwards getMaxDamage
                // reports the scaled value.
                final int baseCapacity = stack.getMaxDamage();
                TieredToolSystem.setTier(stack, tier.number());
                helper.assertValueEqual(stack.get(ModDataComponents.TOOL_TIER), tier.number(),
                        item + " must persist " + tier);
                helper.assertValueEqual(TieredToolSystem.resolve(stack).orElseThrow().family(),
                        ToolFamily.BRAWLING, item + " must resolve as brawling");
                // Scaled capacity is round(base × multiplier), floored at 1. For example, a base
                // of 250 with multiplier 1.5 must read 375.
                helper.assertValueEqual(stack.getMaxDamage(), Math.max(1,
                                (int) Math.round(baseCapacity * tier.durabilityMultiplier())),
                        item + " must scale durability for " + tier);
                helper.assertValueEqual(stack.copy().get(ModDataComponents.TOOL_TIER), tier.number(),
                        "a duplicated stack must retain its existing Tier");
            }
        }

        // Tier numbers run from 1 to 6, so number − 1 indexes the six counters.
        final int[] counts = new int[6];
        // The fixed seed makes the sample sequence reproducible. Changing how many random values
        // each assignment draws changes the counts.
        final var creativeRandom = RandomSource.create(226230882L);
        for (int index = 0; index < 12_000; index++) {
            final var stack = new ItemStack(ModItems.HAND_WRAPS.get());
            final var tier = TieredToolSystem.assignCreativeTier(stack, creativeRandom);
            counts[tier.number() - 1]++;
            // Every repeated call on an already-rolled stack must return the first roll and never
            // produce a new Tier.
            for (int duplicate = 0; duplicate < 8; duplicate++) {
                helper.assertValueEqual(TieredToolSystem.assignCreativeTier(stack, creativeRandom), tier,
                        "Creative Tier may only be rolled once");
            }
        }
        for (int index = 0; index < counts.length; index++) {
            // 12,000 samples over six Tiers expect 2,000 each, and the window allows ±250.
            helper.assertTrue(counts[index] >= 1_750 && counts[index] <= 2_250,
                    "Creative Tier " + (index + 1) + " must be uniform, count=" + counts[index]);
        }
        LOGGER.info("DTC_CREATIVE_TIER_DISTRIBUTION samples=12000 counts={}",
                Arrays.toString(counts));

        final int[] expectedWeights = {35, 25, 18, 12, 7, 3};
        // The loaded weights must match exactly, element by element and in order.
        helper.assertTrue(Arrays.equals(TierDistribution.weights(), expectedWeights),
                "the default Survival distribution must be loaded from data as 35/25/18/12/7/3");
        final int[] survivalCounts = new int[6];
        // This uses a separate fixed seed, so the Survival counts do not depend on how many values
        // the Creative loop consumed.
        final var survivalRandom = RandomSource.create(91910561L);
        for (int index = 0; index < 20_000; index++) {
            survivalCounts[TieredToolSystem
                    .assignSurvivalTier(new ItemStack(ModItems.IRON_KNUCKLES.get()), survivalRandom)
                    .number() - 1]++;
        }
        for (int index = 0; index < survivalCounts.length; index++) {
            // The weights sum to 100, so with 20,000 samples each weight point is worth 200 draws.
            // For example, T1 expects 35 × 200 = 7,000 ± 350.
            final int expected = expectedWeights[index] * 200;
            helper.assertTrue(Math.abs(survivalCounts[index] - expected) <= 350,
                    "Survival Tier " + (index + 1) + " must follow its data weight; count=" + survivalCounts[index]);
        }
        // The adjacent expected counts differ by at least (7 − 3) × 200 = 800. Two tolerances of
        // 350 add up to only 700, so a pass of the per-Tier bounds already implies this strict
        // ordering.
        helper.assertTrue(survivalCounts[0] > survivalCounts[1] && survivalCounts[1] > survivalCounts[2]
                        && survivalCounts[2] > survivalCounts[3] && survivalCounts[3] > survivalCounts[4]
                        && survivalCounts[4] > survivalCounts[5],
                "higher Survival Tiers must become successively rarer");
        LOGGER.info("DTC_SURVIVAL_TIER_DISTRIBUTION samples=20000 weights={} counts={}",
                Arrays.toString(expectedWeights), Arrays.toString(survivalCounts));

        // A new stack with no Tier set is handled as a legacy stack.
        final var legacy = new ItemStack(ModItems.IRON_KNUCKLES.get());
        TieredToolSystem.migrateLegacyTier(legacy);
        helper.assertValueEqual(legacy.get(ModDataComponents.TOOL_TIER), 3,
                "a legacy tierless stack must migrate exactly once to T3");
        // A second migration must leave the existing T3 untouched.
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

        TieredToolSystem.setTier(bow, 6);
        TieredToolSystem.setTier(crossbow, 1);
        // The copy must carry the Tier component unchanged, including the extremes 6 and 1.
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
        // Each stack is left with 30 durability. The combined result must then come out less
        // damaged than either input.
        first.setDamageValue(first.getMaxDamage() - 30);
        second.setDamageValue(second.getMaxDamage() - 30);
        final var craftingInput = CraftingInput.of(2, 1, List.of(first, second));
        helper.assertTrue(RepairItemRecipe.INSTANCE.matches(craftingInput, helper.getLevel()),
                "two identical base items with the same Tier must remain repairable");
        final var repaired = RepairItemRecipe.INSTANCE.assemble(craftingInput);
        helper.assertValueEqual(repaired.get(ModDataComponents.TOOL_TIER), 5,
                "vanilla crafting repair must preserve the input Tier");
        // The repaired stack must keep the Tier-5 capacity, not fall back to the unscaled base.
        helper.assertValueEqual(repaired.getMaxDamage(), first.getMaxDamage(),
                "crafting repair must preserve Tier-scaled maximum durability");
        helper.assertTrue(repaired.getDamageValue() < first.getDamageValue(),
                "crafting repair must actually restore durability");

        final var lowTier = new ItemStack(ModItems.IRON_KNUCKLES.get());
        final var highTier = new ItemStack(ModItems.IRON_KNUCKLES.get());
        TieredToolSystem.setTier(lowTier, 1);
        TieredToolSystem.setTier(highTier, 6);
        lowTier.setDamageValue(1);
        highTier.setDamageValue(1);
        // Both stacks share the item and the same wear, so the differing Tier is the only reason
        // the match can fail.
        helper.assertFalse(RepairItemRecipe.INSTANCE.matches(CraftingInput.of(2, 1, List.of(lowTier, highTier)),
                        helper.getLevel()),
                "mixed Tiers must not be merged into an implicit upgrade, downgrade or reroll");

        final var anvilLeft = new ItemStack(ModItems.NETHERITE_KNUCKLES.get());
        TieredToolSystem.setTier(anvilLeft, 6);
        anvilLeft.setDamageValue(anvilLeft.getMaxDamage() / 2);
        // The copy keeps Tier 6, so the output starts with the same Tier as the left input.
        final var anvilRight = anvilLeft.copy();
        // The left stack sits at half damage. Removing a quarter of max damage from the copy
        // leaves it at a quarter. With a max of 2,000, that is 1,000 for the left and 500 for the
        // output.
        anvilRight.setDamageValue(anvilRight.getDamageValue() - anvilRight.getMaxDamage() / 4);
        // The right slot holds four ingots. The repaired copy is passed as the preset output, with
        // cost 1 and material cost 1 as the starting values the listeners adjust.
        final var anvilEvent = new AnvilUpdateEvent(anvilLeft, new ItemStack(Items.NETHERITE_INGOT, 4),
                null, anvilRight, 1, 1, helper.makeMockServerPlayerInLevel());
        NeoForge.EVENT_BUS.post(anvilEvent);
        helper.assertFalse(anvilEvent.isCanceled(),
                "a Tier-6 repair with sufficient material must remain available");
        // The initial material cost of 1 times the Tier-6 factor 1.75 gives 1.75. That must round
        // up to 2 units, which the four ingots cover.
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
        // The custom name checks that non-Tier components survive alongside the Tier.
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("Persistente Wickel"));
        final var ops = helper.getLevel().registryAccess().createSerializationContext(NbtOps.INSTANCE);
        // ItemStack encoding needs the level's registry context, so a plain NbtOps instance is not
        // enough here.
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
}
