/*
 * Runs stacks through CommonHooks.modifyLoot with a hand-built LootContext to check the mod's loot
 * modifiers: tool tiers on gear, cloth scraps from curtains, and a per-world loot abundance. roll
 * fixes the random seed and the table id, so only the parameter map and the stacks vary between
 * cases. The abundance test boots a second server on a fresh world whose settings file sets
 * lootAbundance to 250. It checks that only contexts with an ORIGIN and no tool or damage source
 * are scaled.
 */
package de.ixvenia.dtccore.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Start;
import de.calsator.neofab.neoforge.common.CommonHooks;
import de.ixvenia.dtccore.registry.ModDataComponents;
import de.ixvenia.dtccore.registry.ModItems;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ModLootModifiersTest {
    private static final Start START = Start.boot(Path.of("target", "test-server"), false);

    /** A loot table rolled these stacks; the loader's modifiers run over them. */
    private static List<ItemStack> roll(ServerLevel level, Map<ContextKey<?>, Object> parameters, ItemStack... stacks) {
        // A fixed seed of 6 keeps the random tier and the rounding of scaled counts the same on
        // every run.
        return CommonHooks.modifyLoot(ObjectArrayList.of(stacks), new LootContext(level, RandomSource.create(6L), parameters,
                Identifier.parse("minecraft:chests/simple_dungeon")));
    }

    private static int total(List<ItemStack> loot) {
        // Sums the counts across all stacks, since scaling may split one stack into several.
        return loot.stream().mapToInt(ItemStack::getCount).sum();
    }

    @Test
    void generatedLootGetsTiersAndCurtainsDropClothScraps() {
        ServerLevel level = START.server.overworld();
        List<ItemStack> chest = roll(level, Map.of(LootContextParams.ORIGIN, Vec3.ZERO),
                new ItemStack(Items.BOW), new ItemStack(Items.STICK, 3));
        // getOrDefault gives 0 when no tier was set, which fails the range check of 1 to 6.
        int tier = chest.get(0).getOrDefault(ModDataComponents.TOOL_TIER, 0);
        assertTrue(tier >= 1 && tier <= 6);
        // Non-gear loot keeps its count of 3 on this server.
        assertEquals(3, chest.get(1).getCount());

        // The curtain belongs to a decoration mod that is absent here: it stands in for it.
        Identifier id = Identifier.parse("b7_decor:redcurtains");
        // The block is registered only when absent, so a second run in the same JVM does not
        // register the id twice.
        if (!BuiltInRegistries.BLOCK.containsKey(id)) BuiltInRegistries.BLOCK.register(id, new Block(BlockBehaviour.Properties.of()));
        List<ItemStack> curtain = roll(level, Map.of(LootContextParams.ORIGIN, Vec3.ZERO,
                LootContextParams.BLOCK_STATE, BuiltInRegistries.BLOCK.getValue(id).defaultBlockState()), new ItemStack(Items.STICK));
        // The rolled stick is replaced by a single stack of two cloth scraps.
        assertEquals(1, curtain.size());
        assertTrue(curtain.get(0).is(ModItems.CLOTH_SCRAPS.get()));
        assertEquals(2, curtain.get(0).getCount());
        // A context with stone and no ORIGIN leaves the loot untouched.
        List<ItemStack> stone = roll(level, Map.of(LootContextParams.BLOCK_STATE,
                net.minecraft.world.level.block.Blocks.STONE.defaultBlockState()), new ItemStack(Items.STICK));
        assertTrue(stone.get(0).is(Items.STICK));
    }

    @Test
    void lootAbundanceScalesOnlyContainerLoot() throws Exception {
        // A fresh temp directory gives this world its own settings file, apart from
        // target/test-server.
        Path world = Files.createDirectories(Files.createTempDirectory("i6-loot").resolve("world"));
        Files.writeString(world.resolve("block7-world-settings.properties"), "lootAbundance=250\n");
        ServerLevel level = new MinecraftServer(world.getParent()).overworld();
        // Worked case: 4 sticks at 250% is exactly 10.
        assertEquals(10, total(roll(level, Map.of(LootContextParams.ORIGIN, Vec3.ZERO), new ItemStack(Items.STICK, 4))));
        // 3 × 2.5 = 7.5, so the half stick may round either way, giving 7 or 8.
        int fraction = total(roll(level, Map.of(LootContextParams.ORIGIN, Vec3.ZERO), new ItemStack(Items.STICK, 3)));
        assertTrue(fraction == 7 || fraction == 8);
        // Single-item stacks are split: two bows become five, each with its own tier.
        List<ItemStack> bows = roll(level, Map.of(LootContextParams.ORIGIN, Vec3.ZERO), new ItemStack(Items.BOW, 2));
        assertEquals(5, bows.size());
        assertTrue(bows.stream().allMatch(bow -> bow.getCount() == 1 && bow.getOrDefault(ModDataComponents.TOOL_TIER, 0) > 0));
        // With no ORIGIN, or with a TOOL or DAMAGE_SOURCE, the context is not treated as container
        // loot and 4 sticks stay 4.
        assertEquals(4, total(roll(level, Map.of(), new ItemStack(Items.STICK, 4))));
        assertEquals(4, total(roll(level, Map.of(LootContextParams.ORIGIN, Vec3.ZERO, LootContextParams.TOOL, ItemStack.EMPTY),
                new ItemStack(Items.STICK, 4))));
        assertEquals(4, total(roll(level, Map.of(LootContextParams.ORIGIN, Vec3.ZERO,
                LootContextParams.DAMAGE_SOURCE, level.damageSources().generic()), new ItemStack(Items.STICK, 4))));
    }
}
