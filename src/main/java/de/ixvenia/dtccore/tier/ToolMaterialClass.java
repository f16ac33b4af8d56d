/*
 * Names the material classes a tool can be made of, each tied to an item tag. blockFactor gives a
 * multiplier per family, reading one of six value columns chosen by byFamily.
 */
package de.ixvenia.dtccore.tier;

import de.ixvenia.dtccore.DtcCore;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public enum ToolMaterialClass
{
    CLOTH("cloth"),
    WOOD("wood"),
    STONE("stone"),
    COPPER("copper"),
    GOLD("gold"),
    IRON("iron"),
    ALUMINIUM("aluminium"),
    STELLIUM("stellium"),
    DIAMOND("diamond"),
    NETHERITE("netherite"),
    ITEM_SPECIFIC("item_specific");

    private final String serializedName;
    private final TagKey<Item> tag;

    ToolMaterialClass(String serializedName)
    {
        this.serializedName = serializedName;
        // Tag path is tier_tools/materials/ plus the serialized name, e.g.
        // tier_tools/materials/iron.
        this.tag = TagKey.create(Registries.ITEM, DtcCore.id("tier_tools/materials/" + serializedName));
    }

    public String serializedName()
    {
        return serializedName;
    }

    public TagKey<Item> tag()
    {
        return tag;
    }

    public double blockFactor(ToolFamily family)
    {
        return switch (this)
        {
            // CLOTH and ITEM_SPECIFIC skip byFamily: CLOTH gives 0.75 for BRAWLING and 0.8 for
            // every other family.
            case CLOTH -> family == ToolFamily.BRAWLING ? 0.75D : 0.8D;
            case WOOD -> byFamily(family, 0.985D, 0.9D, 0.85D, 0.9D, 0.9D, 0.8D);
            case STONE -> byFamily(family, 0.995D, 1.2D, 1.15D, 1.0D, 1.0D, 0.9D);
            case COPPER -> byFamily(family, 1.25D, 1.45D, 1.45D, 1.3D, 1.15D, 1.0D);
            case GOLD -> byFamily(family, 1.45D, 1.55D, 1.55D, 1.4D, 1.25D, 1.05D);
            // Arguments run axe, shovel, pickaxe, hoe, blade, brawling; for IRON a PICKAXE gets
            // 1.8 and a SAW shares the axe value 1.95.
            case IRON -> byFamily(family, 1.95D, 1.65D, 1.8D, 1.6D, 1.4D, 1.0D);
            case ALUMINIUM -> byFamily(family, 2.2D, 1.9D, 2.05D, 1.8D, 1.6D, 1.1D);
            case STELLIUM -> byFamily(family, 3.6D, 2.25D, 3.0D, 2.2D, 2.0D, 1.25D);
            case DIAMOND -> byFamily(family, 4.97D, 2.50D, 4.50D, 2.5D, 2.5D, 1.35D);
            case NETHERITE -> byFamily(family, 8.70D, 3.875D, 8.10D, 3.7D, 3.3D, 1.7D);
            case ITEM_SPECIFIC -> 1.0D;
        };
    }

    private static double byFamily(
        ToolFamily family,
        double axe,
        double shovel,
        double pickaxe,
        double hoe,
        double blade,
        double brawling
    )
    {
        return switch (family)
        {
            case AXE, SAW -> axe;
            case SHOVEL -> shovel;
            case PICKAXE -> pickaxe;
            case HOE -> hoe;
            case SPEAR, SWORD, BLADE -> blade;
            case BRAWLING -> brawling;
            // Families without a column, such as HAMMER, WRENCH or BOW, get a neutral 1.0 for
            // every material except CLOTH.
            default -> 1.0D;
        };
    }
}
