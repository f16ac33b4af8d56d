/*
 * Material categories assigned by the HP classifier; their lowercase names also form
 * repair-material tag paths.
 */
package de.ixvenia.dtccore.blockhp;

public enum BlockMaterial {
    SOFT,
    THIN_DECOR,
    GLASS,
    WOOD,
    REINFORCED_WOOD,
    STONE,
    BRICK,
    CONCRETE,
    REINFORCED_CONCRETE,
    METAL,
    STEEL,
    MACHINE,
    LOOT_CONTAINER,
    DOOR_WOOD,
    DOOR_METAL,
    VAULT_DOOR,
    GARAGE_DOOR,
    UNKNOWN,
    EARTH,
    MASONRY,
    REINFORCED_METAL,
    ORGANIC;

    /**
     * Out-of-range ordinals such as -1 or 22 map to UNKNOWN; because this relies on declaration
     * order, new constants should be added only at the end.
     */
    public static BlockMaterial byOrdinal(final int ordinal) {
        final BlockMaterial[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : UNKNOWN;
    }
}
