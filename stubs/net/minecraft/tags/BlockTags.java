// Stand-in for the game's BlockTags: plain, only what b7_core calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/** Vanilla block tags: minecraft:<lower case field name> (datapack paths where they differ); contents come from the registry's tags. */
public class BlockTags {
    /**
     * The game's BlockTags declares far more tags than these; any other vanilla block tag has to
     * be made here with TagKey.create against Registries.BLOCK.
     */
    public static final TagKey<Block> IMPERMEABLE = create("impermeable");
    public static final TagKey<Block> MINEABLE_WITH_SHOVEL = create("mineable/shovel");
    public static final TagKey<Block> DIRT = create("dirt");
    public static final TagKey<Block> PLANKS = create("planks");
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> IRON_ORES = create("iron_ores");
    public static final TagKey<Block> COPPER_ORES = create("copper_ores");
    public static final TagKey<Block> GOLD_ORES = create("gold_ores");
    public static final TagKey<Block> SAND = create("sand");
    public static final TagKey<Block> GRASS_BLOCKS = create("grass_blocks");
    public static final TagKey<Block> SUBSTRATE_OVERWORLD = create("substrate_overworld");
    public static final TagKey<Block> SNOW = create("snow");
    public static final TagKey<Block> INCORRECT_FOR_IRON_TOOL = create("incorrect_for_iron_tool");

    private static TagKey<Block> create(String path) {
        return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(path));
    }
}
