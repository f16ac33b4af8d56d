/*
 * Declares tag keys that drive block HP. Block keys opt blocks in or out and supply material hints
 * to classify. Item keys group tools by damage category, and per-material repair keys are built on
 * demand. All keys except COPPER_INGOTS live in the mod namespace through DtcCore.id; the keys
 * only name tags, whose contents come from data.
 */
package de.ixvenia.dtccore.blockhp;

import de.ixvenia.dtccore.DtcCore;

import java.util.Locale;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BlockHpTags {
    /**
     * ENABLED lets zero-hardness blocks become eligible; IMMUNE excludes a block even when ENABLED
     * is also present, because isEligible tests it first.
     */
    public static final TagKey<Block> ENABLED = block("block_hp_enabled");
    public static final TagKey<Block> IMMUNE = block("block_hp_immune");

    /**
     * Material tags are consulted in classify before the path keywords of the same branch, and
     * only in classify's order, so a block in two material tags gets whichever branch is checked
     * first.
     */
    public static final TagKey<Block> MATERIAL_WOOD = block("material_wood");
    public static final TagKey<Block> MATERIAL_GLASS = block("material_glass");
    public static final TagKey<Block> MATERIAL_STONE = block("material_stone");
    public static final TagKey<Block> MATERIAL_CONCRETE = block("material_concrete");
    public static final TagKey<Block> MATERIAL_METAL = block("material_metal");
    public static final TagKey<Block> MATERIAL_STEEL = block("material_steel");
    public static final TagKey<Block> MATERIAL_SOFT = block("material_soft");
    public static final TagKey<Block> MATERIAL_EARTH = block("material_earth");
    public static final TagKey<Block> MATERIAL_MASONRY = block("material_masonry");
    public static final TagKey<Block> MATERIAL_REINFORCED_METAL = block("material_reinforced_metal");
    public static final TagKey<Block> MATERIAL_ORGANIC = block("material_organic");
    public static final TagKey<Block> MATERIAL_MACHINE = block("material_machine");
    public static final TagKey<Block> IMMERSIVE_LOOT_VENDING_MACHINES = block("immersive_loot_vending_machines");
    public static final TagKey<Block> IMMERSIVE_LOOT_SAFES = block("immersive_loot_safes");
    public static final TagKey<Block> DAMAGE_PROFILE_OVERRIDE = block("damage_profile_override");
    public static final TagKey<Block> REPAIR_PROFILE = block("repair_profile");
    public static final TagKey<Block> DOOR_DAMAGE_PROFILE = block("door_damage_profile");
    public static final TagKey<Block> MULTIBLOCK_DAMAGE_MASTER = block("multiblock_damage_master");
    /**
     * Tool-category item tags, all stored under the block_damage_tools/ path prefix.
     */
    public static final TagKey<Item> AXES = item("block_damage_tools/axes");
    public static final TagKey<Item> PICKAXES = item("block_damage_tools/pickaxes");
    public static final TagKey<Item> SHOVELS = item("block_damage_tools/shovels");
    public static final TagKey<Item> SLEDGEHAMMERS = item("block_damage_tools/sledgehammers");
    public static final TagKey<Item> CROWBARS = item("block_damage_tools/crowbars");
    public static final TagKey<Item> WRENCHES = item("block_damage_tools/wrenches");
    public static final TagKey<Item> NORMAL_HAMMERS = item("block_damage_tools/normal_hammers");
    public static final TagKey<Item> SAWS = item("block_damage_tools/saws");
    public static final TagKey<Item> BLADES = item("block_damage_tools/blades");
    public static final TagKey<Item> BLUNT_WEAPONS = item("block_damage_tools/blunt_weapons");
    public static final TagKey<Item> FIREARMS = item("block_damage_tools/firearms");
    public static final TagKey<Item> SHOTGUNS = item("block_damage_tools/shotguns");
    public static final TagKey<Item> EXPLOSIVES = item("block_damage_tools/explosives");
    public static final TagKey<Item> UTILITY_TOOLS = item("block_damage_tools/utility_tools");
    public static final TagKey<Item> AMMUNITION = item("block_damage_tools/ammunition");
    public static final TagKey<Item> REPAIR_TOOLS = item("repair_tools");
    /**
     * Lives in the shared "c" namespace rather than the mod's own.
     */
    public static final TagKey<Item> COPPER_INGOTS = TagKey.create(
        Registries.ITEM,
        Identifier.fromNamespaceAndPath("c", "ingots/copper")
    );

    /**
     * Builds a fresh key from the enum name on each call: REINFORCED_CONCRETE maps to
     * "repair_material/reinforced_concrete". Renaming a constant therefore changes which tag is
     * read.
     */
    public static TagKey<Item> repairMaterial(final BlockMaterial material) {
        return item("repair_material/" + material.name().toLowerCase(Locale.ROOT));
    }

    private BlockHpTags() {
    }

    private static TagKey<Block> block(final String path) {
        return TagKey.create(Registries.BLOCK, DtcCore.id(path));
    }

    private static TagKey<Item> item(final String path) {
        return TagKey.create(Registries.ITEM, DtcCore.id(path));
    }
}
