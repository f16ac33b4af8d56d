// Stand-in for the game's Blocks: plain, only what b7_core calls.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;

/** Vanilla blocks; each registers itself in BuiltInRegistries.BLOCK as minecraft:<lower_snake field name>. */
public class Blocks {
    // Sounds of the softer vanilla blocks; only the constants of SoundType are compared by b7_core.
    private static final SoundType GRASS_SOUND = new SoundType(1.0F, 1.0F, "grass");
    private static final SoundType GRAVEL_SOUND = new SoundType(1.0F, 1.0F, "gravel");
    private static final SoundType SAND_SOUND = new SoundType(1.0F, 1.0F, "sand");

    public static final Block AIR = register("air", new Block(Properties.of().air()));
    public static final Block STONE = register("stone", new Block(stone(1.5F)));
    /**
     * A plain block here, without the snowy state the game's grass block carries.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().strength(0.6F).sound(GRASS_SOUND)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().strength(0.5F).sound(GRAVEL_SOUND)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(Properties.of().strength(0.5F).sound(GRAVEL_SOUND)));
    public static final Block PODZOL = register("podzol", new Block(Properties.of().strength(0.5F).sound(GRAVEL_SOUND)));
    public static final Block ROOTED_DIRT = register("rooted_dirt", new Block(Properties.of().strength(0.5F).sound(GRAVEL_SOUND)));
    public static final Block MUD = register("mud", new Block(Properties.of().strength(0.5F).sound(GRAVEL_SOUND)));
    public static final Block DIRT_PATH = register("dirt_path", new Block(Properties.of().strength(0.65F).sound(GRASS_SOUND)));
    public static final Block CLAY = register("clay", new Block(Properties.of().strength(0.6F).sound(GRAVEL_SOUND)));
    /**
     * A plain block here, so unlike the game's gravel, sand and red sand below it never falls.
     */
    public static final Block GRAVEL = register("gravel", new Block(Properties.of().strength(0.6F).sound(GRAVEL_SOUND)));
    public static final Block SAND = register("sand", new Block(Properties.of().strength(0.5F).sound(SAND_SOUND)));
    public static final Block RED_SAND = register("red_sand", new Block(Properties.of().strength(0.5F).sound(SAND_SOUND)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(stone(2.0F)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().strength(-1.0F)));
    public static final Block COAL_ORE = register("coal_ore", new Block(stone(3.0F)));
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", new Block(stone(4.5F)));
    public static final Block IRON_ORE = register("iron_ore", new Block(stone(3.0F)));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", new Block(stone(4.5F)));
    public static final Block GILDED_BLACKSTONE = register("gilded_blackstone", new Block(stone(1.5F)));
    public static final Block IRON_BLOCK = register("iron_block", new Block(stone(5.0F).sound(SoundType.METAL)));
    public static final Block LODESTONE = register("lodestone", new Block(stone(3.5F)));
    /**
     * Plain blocks here, without the facing properties the game's grindstone and stonecutter
     * carry.
     */
    public static final Block GRINDSTONE = register("grindstone", new Block(stone(2.0F)));
    public static final Block STONECUTTER = register("stonecutter", new Block(stone(3.5F)));
    public static final Block GLOWSTONE = register("glowstone", new Block(Properties.of().strength(0.3F).sound(SoundType.GLASS)));
    /**
     * Snow sounds as sand here; the game gives snow blocks their own snow sound.
     */
    public static final Block SNOW_BLOCK = register("snow_block", new Block(Properties.of().strength(0.2F).sound(SAND_SOUND).requiresCorrectToolForDrops()));
    /**
     * Soul sand and soul soil sound as sand here and soul sand does not slow entities; the game
     * gives both their own sounds.
     */
    public static final Block SOUL_SAND = register("soul_sand", new Block(Properties.of().strength(0.5F).sound(SAND_SOUND)));
    public static final Block SOUL_SOIL = register("soul_soil", new Block(Properties.of().strength(0.5F).sound(SAND_SOUND)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(wood(2.0F)));
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(wood(2.0F)));
    // Named by the leaves tag of the stand-in's data (a log under leaves is a tree).
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(Properties.of().strength(0.2F).sound(GRASS_SOUND)));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(wood(3.0F)));
    public static final Block IRON_DOOR = register("iron_door", new DoorBlock(stone(5.0F).sound(SoundType.METAL)));
    // Named by id in the mod's game tests (minecraft:copper_door).
    public static final Block COPPER_DOOR = register("copper_door", new DoorBlock(stone(3.0F).sound(SoundType.METAL)));
    public static final Block OAK_TRAPDOOR = register("oak_trapdoor", new TrapDoorBlock(wood(3.0F)));
    public static final Block OAK_FENCE_GATE = register("oak_fence_gate", new FenceGateBlock(wood(2.0F)));
    /**
     * A plain block here, so unlike the game's cobweb it does not slow entities inside it.
     */
    public static final Block COBWEB = register("cobweb", new Block(Properties.of().strength(4.0F).noCollision().requiresCorrectToolForDrops()));
    public static final Block SHORT_GRASS = register("short_grass", new Block(plant()));
    /**
     * A single block here; the game's tall grass is a two-block plant with upper and lower halves.
     */
    public static final Block TALL_GRASS = register("tall_grass", new Block(plant()));
    public static final Block FERN = register("fern", new Block(plant()));
    public static final Block DANDELION = register("dandelion", new Block(plant()));
    public static final Block POPPY = register("poppy", new Block(plant()));
    public static final Block BLUE_ORCHID = register("blue_orchid", new Block(plant()));
    public static final Block AZURE_BLUET = register("azure_bluet", new Block(plant()));
    public static final Block OXEYE_DAISY = register("oxeye_daisy", new Block(plant()));
    public static final Block CORNFLOWER = register("cornflower", new Block(plant()));
    public static final Block RED_MUSHROOM = register("red_mushroom", new Block(plant()));
    public static final Block BAMBOO_SAPLING = register("bamboo_sapling", new Block(Properties.of().strength(1.0F).noCollision().sound(GRASS_SOUND)));
    public static final Block BARRIER = register("barrier", new Block(Properties.of().strength(-1.0F)));
    public static final Block LIGHT = register("light", new Block(Properties.of().strength(-1.0F).noCollision()));
    public static final Block STRUCTURE_VOID = register("structure_void", new Block(Properties.of().noCollision()));
    public static final Block COMMAND_BLOCK = register("command_block", new Block(Properties.of().strength(-1.0F).blockEntity()));
    public static final Block CHAIN_COMMAND_BLOCK = register("chain_command_block", new Block(Properties.of().strength(-1.0F).blockEntity()));
    public static final Block REPEATING_COMMAND_BLOCK = register("repeating_command_block", new Block(Properties.of().strength(-1.0F).blockEntity()));
    public static final Block STRUCTURE_BLOCK = register("structure_block", new Block(Properties.of().strength(-1.0F).blockEntity()));
    public static final Block JIGSAW = register("jigsaw", new Block(Properties.of().strength(-1.0F).blockEntity()));
    public static final Block MOVING_PISTON = register("moving_piston", new Block(Properties.of().strength(-1.0F).noCollision().blockEntity()));
    public static final Block NETHER_PORTAL = register("nether_portal", new Block(Properties.of().strength(-1.0F).noCollision().sound(SoundType.GLASS)));
    public static final Block END_PORTAL = register("end_portal", new Block(Properties.of().strength(-1.0F).noCollision().blockEntity()));
    public static final Block END_GATEWAY = register("end_gateway", new Block(Properties.of().strength(-1.0F).noCollision().blockEntity()));
    public static final Block END_PORTAL_FRAME = register("end_portal_frame", new Block(Properties.of().strength(-1.0F).sound(SoundType.GLASS)));
    /** The sixteen concrete colours, minecraft:<colour>_concrete. */
    public static final ByColor CONCRETE = new ByColor("concrete");

    private static Properties stone(float hardness) {
        return Properties.of().strength(hardness).sound(SoundType.STONE).requiresCorrectToolForDrops();
    }

    private static Properties wood(float hardness) {
        return Properties.of().strength(hardness).sound(SoundType.WOOD);
    }

    private static Properties plant() {
        return Properties.of().noCollision().sound(GRASS_SOUND);
    }

    private static <T extends Block> T register(String name, T block) {
        BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(name), block);
        return block;
    }

    /** One block per dye colour. */
    public static final class ByColor {
        private final Map<DyeColor, Block> blocks = new EnumMap<>(DyeColor.class);

        private ByColor(String suffix) {
            for (DyeColor color : DyeColor.values()) {
                blocks.put(color, register(color.name().toLowerCase(Locale.ROOT) + "_" + suffix,
                        new Block(Properties.of().strength(1.8F).sound(SoundType.STONE).requiresCorrectToolForDrops())));
            }
        }

        /**
         * The game's Blocks has a field per colour, such as WHITE_CONCRETE, instead of this
         * lookup.
         */
        public Block pick(DyeColor color) {
            return blocks.get(color);
        }
    }
}
