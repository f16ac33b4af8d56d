/*
 * Returns a replacement item id by priority: the first flag wins over the second, and with neither
 * set the vanilla shears id is returned.
 */
package de.ixvenia.dtccore.core;

public final class LegacyKnifeReplacement
{
    private LegacyKnifeReplacement() {}

    public static String target(boolean hasButchery, boolean hasRefurbishedFurniture)
    {
        if (hasButchery) return "butchery:iron_skinning_knife";
        if (hasRefurbishedFurniture) return "refurbished_furniture:knife";
        return "minecraft:shears";
    }
}
