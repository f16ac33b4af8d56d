// Stand-in for the game's Items: plain, only what b7_core calls.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.level.block.Blocks;

/**
 * Vanilla items, each registered as minecraft:<lower_snake field name>. Items of a block are
 * BlockItems; tools and armour stack to one but carry no durability or mining rules.
 */
public class Items {
    // The material of the iron spear (the only vanilla item here that needs one).
    private static final ToolMaterial IRON = new ToolMaterial(BlockTags.INCORRECT_FOR_IRON_TOOL, 250, 6.0F, 2.0F, 14,
            ItemTags.IRON_TOOL_MATERIALS);

    /**
     * Vanilla AIR is tied to the air block; here it is a plain Item with no block.
     */
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    /**
     * Bamboo planks are a BlockItem in vanilla; here they are a plain Item with no block.
     */
    public static final Item BAMBOO_PLANKS = register("bamboo_planks", new Item(new Item.Properties()));
    public static final Item BARRIER = register("barrier", new BlockItem(Blocks.BARRIER, new Item.Properties()));
    /**
     * Vanilla raw meats, fish, bread and rotten flesh carry food properties; these stub items get
     * bare properties with no food.
     */
    public static final Item BEEF = register("beef", new Item(new Item.Properties()));
    public static final Item BONE = register("bone", new Item(new Item.Properties()));
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().stacksTo(1)));
    public static final Item BREAD = register("bread", new Item(new Item.Properties()));
    public static final Item BRICK = register("brick", new Item(new Item.Properties()));
    public static final Item CHICKEN = register("chicken", new Item(new Item.Properties()));
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item COD = register("cod", new Item(new Item.Properties()));
    public static final Item COBBLESTONE = register("cobblestone", new BlockItem(Blocks.COBBLESTONE, new Item.Properties()));
    public static final Item COPPER_INGOT = register("copper_ingot", new Item(new Item.Properties()));
    public static final Item CROSSBOW = register("crossbow", new CrossbowItem(new Item.Properties().stacksTo(1)));
    public static final Item DIAMOND_AXE = register("diamond_axe", new Item(new Item.Properties().stacksTo(1)));
    public static final Item DIAMOND_HOE = register("diamond_hoe", new Item(new Item.Properties().stacksTo(1)));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new Item(new Item.Properties().stacksTo(1)));
    public static final Item DIAMOND_SHOVEL = register("diamond_shovel", new Item(new Item.Properties().stacksTo(1)));
    /**
     * In vanilla every spear gets spear properties from its material; here only iron does, and the
     * other spears just stack to one.
     */
    public static final Item DIAMOND_SPEAR = register("diamond_spear", new Item(new Item.Properties().stacksTo(1)));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item(new Item.Properties().stacksTo(1)));
    public static final Item DIRT = register("dirt", new BlockItem(Blocks.DIRT, new Item.Properties()));
    public static final Item FLINT = register("flint", new Item(new Item.Properties()));
    /**
     * Glass is a BlockItem in vanilla; here it is a plain Item with no block.
     */
    public static final Item GLASS = register("glass", new Item(new Item.Properties()));
    /**
     * Vanilla honey bottles stack to 16 and can be drunk; here only default properties are set.
     */
    public static final Item HONEY_BOTTLE = register("honey_bottle", new Item(new Item.Properties()));
    public static final Item IRON_AXE = register("iron_axe", new Item(new Item.Properties().stacksTo(1)));
    public static final Item IRON_BOOTS = register("iron_boots", new Item(new Item.Properties().stacksTo(1)));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new Item(new Item.Properties().stacksTo(1)));
    public static final Item IRON_HELMET = register("iron_helmet", new Item(new Item.Properties().stacksTo(1)));
    public static final Item IRON_HOE = register("iron_hoe", new Item(new Item.Properties().stacksTo(1)));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item IRON_LEGGINGS = register("iron_leggings", new Item(new Item.Properties().stacksTo(1)));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item(new Item.Properties().stacksTo(1)));
    public static final Item IRON_SHOVEL = register("iron_shovel", new Item(new Item.Properties().stacksTo(1)));
    public static final Item IRON_SPEAR = register("iron_spear", new Item(new Item.Properties().spear(IRON)));
    public static final Item IRON_SWORD = register("iron_sword", new Item(new Item.Properties().stacksTo(1)));
    public static final Item LEATHER = register("leather", new Item(new Item.Properties()));
    public static final Item MUTTON = register("mutton", new Item(new Item.Properties()));
    public static final Item NETHERITE_AXE = register("netherite_axe", new Item(new Item.Properties().stacksTo(1)));
    public static final Item NETHERITE_HOE = register("netherite_hoe", new Item(new Item.Properties().stacksTo(1)));
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(new Item.Properties()));
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe", new Item(new Item.Properties().stacksTo(1)));
    public static final Item NETHERITE_SHOVEL = register("netherite_shovel", new Item(new Item.Properties().stacksTo(1)));
    public static final Item NETHERITE_SPEAR = register("netherite_spear", new Item(new Item.Properties().stacksTo(1)));
    public static final Item NETHERITE_SWORD = register("netherite_sword", new Item(new Item.Properties().stacksTo(1)));
    public static final Item OAK_PLANKS = register("oak_planks", new BlockItem(Blocks.OAK_PLANKS, new Item.Properties()));
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item PORKCHOP = register("porkchop", new Item(new Item.Properties()));
    public static final Item PUFFERFISH = register("pufferfish", new Item(new Item.Properties()));
    public static final Item RABBIT = register("rabbit", new Item(new Item.Properties()));
    public static final Item RAW_IRON = register("raw_iron", new Item(new Item.Properties()));
    public static final Item ROTTEN_FLESH = register("rotten_flesh", new Item(new Item.Properties()));
    public static final Item SALMON = register("salmon", new Item(new Item.Properties()));
    public static final Item SHEARS = register("shears", new Item(new Item.Properties().stacksTo(1)));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item STONE_AXE = register("stone_axe", new Item(new Item.Properties().stacksTo(1)));
    public static final Item STONE_HOE = register("stone_hoe", new Item(new Item.Properties().stacksTo(1)));
    public static final Item STONE_PICKAXE = register("stone_pickaxe", new Item(new Item.Properties().stacksTo(1)));
    public static final Item STONE_SHOVEL = register("stone_shovel", new Item(new Item.Properties().stacksTo(1)));
    public static final Item STONE_SPEAR = register("stone_spear", new Item(new Item.Properties().stacksTo(1)));
    public static final Item STONE_SWORD = register("stone_sword", new Item(new Item.Properties().stacksTo(1)));
    public static final Item TROPICAL_FISH = register("tropical_fish", new Item(new Item.Properties()));
    /**
     * Vine is a BlockItem in vanilla; here it is a plain Item with no block.
     */
    public static final Item VINE = register("vine", new Item(new Item.Properties()));
    public static final Item WOODEN_AXE = register("wooden_axe", new Item(new Item.Properties().stacksTo(1)));
    public static final Item WOODEN_HOE = register("wooden_hoe", new Item(new Item.Properties().stacksTo(1)));
    public static final Item WOODEN_PICKAXE = register("wooden_pickaxe", new Item(new Item.Properties().stacksTo(1)));
    public static final Item WOODEN_SHOVEL = register("wooden_shovel", new Item(new Item.Properties().stacksTo(1)));
    public static final Item WOODEN_SPEAR = register("wooden_spear", new Item(new Item.Properties().stacksTo(1)));
    public static final Item WOODEN_SWORD = register("wooden_sword", new Item(new Item.Properties().stacksTo(1)));
    /** White and gray wool, minecraft:<colour>_wool. */
    public static final ByColor WOOL = new ByColor("wool", color -> new Item(new Item.Properties()));
    /** The concrete blocks' items, minecraft:<colour>_concrete. */
    public static final ByColor CONCRETE = new ByColor("concrete",
            color -> new BlockItem(Blocks.CONCRETE.pick(color), new Item.Properties()));

    private static <T extends Item> T register(String name, T item) {
        BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(name), item);
        return item;
    }

    /** One item per dye colour. */
    public static final class ByColor {
        private final Map<DyeColor, Item> items = new EnumMap<>(DyeColor.class);

        private ByColor(String suffix, Function<DyeColor, Item> factory) {
            for (DyeColor color : DyeColor.values()) {
                items.put(color, register(color.name().toLowerCase(Locale.ROOT) + "_" + suffix, factory.apply(color)));
            }
        }

        public Item pick(DyeColor color) {
            return items.get(color);
        }
    }
}
