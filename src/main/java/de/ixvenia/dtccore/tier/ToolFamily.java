/*
 * Lists the weapon and tool families, each with a serialized name, a specialization label and an
 * item tag that marks which items belong to it. ranged and suitableFor classify a family, the
 * latter deciding whether it suits a given BlockMaterial.
 */
package de.ixvenia.dtccore.tier;

import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.blockhp.BlockMaterial;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public enum ToolFamily
{
    SHOVEL("shovel", "earth"),
    AXE("axe", "wood"),
    PICKAXE("pickaxe", "stone_metal"),
    SPEAR("spear", "organic"),
    HOE("hoe", "earth_organic"),
    SWORD("sword", "organic_soft"),
    BRAWLING("brawling", "organic"),
    BLADE("blade", "organic_soft"),
    BLUNT("blunt", "organic"),
    HAMMER("hammer", "stone_metal"),
    SLEDGEHAMMER("sledgehammer", "stone_metal"),
    CROWBAR("crowbar", "metal"),
    WRENCH("wrench", "metal"),
    SAW("saw", "wood"),
    BOW("bow", "organic"),
    CROSSBOW("crossbow", "organic"),
    FIREARM("firearm", "organic"),
    SHOTGUN("shotgun", "organic"),
    EXPLOSIVE("explosive", "structure"),
    TOOL("tool", "mixed"),
    MELEE("melee", "organic");

    private final String serializedName;
    private final String specialization;
    private final TagKey<Item> tag;

    ToolFamily(String serializedName, String specialization)
    {
        this.serializedName = serializedName;
        this.specialization = specialization;
        // The tag path appends an s to the serialized name, so AXE uses tier_tools/families/axes
        // and BRAWLING uses tier_tools/families/brawlings.
        this.tag = TagKey.create(Registries.ITEM, DtcCore.id("tier_tools/families/" + serializedName + "s"));
    }

    public String serializedName()
    {
        return serializedName;
    }

    public String specialization()
    {
        return specialization;
    }

    public TagKey<Item> tag()
    {
        return tag;
    }

    public boolean ranged()
    {
        // Five families count as ranged; TOOL and every melee or digging family return false.
        return this == BOW || this == CROSSBOW || this == FIREARM || this == SHOTGUN || this == EXPLOSIVE;
    }

    public boolean suitableFor(BlockMaterial material)
    {
        // A switch expression with no default, so adding a ToolFamily constant will not compile
        // until it gets a case here.
        return switch (this)
        {
            case SHOVEL -> material == BlockMaterial.EARTH || material == BlockMaterial.SOFT;
            case AXE, SAW -> material == BlockMaterial.WOOD
                || material == BlockMaterial.REINFORCED_WOOD
                || material == BlockMaterial.DOOR_WOOD
                || material == BlockMaterial.LOOT_CONTAINER;
            case PICKAXE -> material == BlockMaterial.STONE
                || material == BlockMaterial.BRICK
                || material == BlockMaterial.MASONRY
                || material == BlockMaterial.CONCRETE
                || material == BlockMaterial.REINFORCED_CONCRETE
                || material == BlockMaterial.METAL
                || material == BlockMaterial.DOOR_METAL
                || material == BlockMaterial.STEEL
                || material == BlockMaterial.REINFORCED_METAL;
            case SPEAR, SWORD, BLADE -> material == BlockMaterial.ORGANIC
                || material == BlockMaterial.SOFT
                || material == BlockMaterial.THIN_DECOR;
            case HOE -> material == BlockMaterial.EARTH
                || material == BlockMaterial.ORGANIC
                || material == BlockMaterial.THIN_DECOR;
            // These three families accept only ORGANIC.
            case BRAWLING, BLUNT, MELEE -> material == BlockMaterial.ORGANIC;
            case HAMMER -> material == BlockMaterial.STONE
                || material == BlockMaterial.MASONRY
                || material == BlockMaterial.METAL
                || material == BlockMaterial.MACHINE;
            // Defined by exclusion: every material except ORGANIC and THIN_DECOR matches,
            // including any BlockMaterial constant added later.
            case SLEDGEHAMMER -> material != BlockMaterial.ORGANIC
                && material != BlockMaterial.THIN_DECOR;
            case CROWBAR -> material == BlockMaterial.WOOD
                || material == BlockMaterial.REINFORCED_WOOD
                || material == BlockMaterial.DOOR_WOOD
                || material == BlockMaterial.METAL
                || material == BlockMaterial.DOOR_METAL;
            case WRENCH -> material == BlockMaterial.MACHINE
                || material == BlockMaterial.METAL
                || material == BlockMaterial.DOOR_METAL
                || material == BlockMaterial.GARAGE_DOOR;
            // Ranged families and the generic TOOL family never count as suitable for any
            // material.
            case BOW, CROSSBOW, FIREARM, SHOTGUN, EXPLOSIVE, TOOL -> false;
        };
    }
}
