/*
 * Recognizes curtain blocks from a decoration mod and lists their ids. isCurtainBlock checks an
 * identifier against two namespaces and one fixed set of paths, while curtainBlockIds builds ids
 * only in the MOD_ID namespace.
 */
package de.ixvenia.dtccore.compat;

import java.util.Set;

import net.minecraft.resources.Identifier;

/** Identifies the curtain blocks of Doomsday Decoration. */
public final class DoomsdayPresentationCompatibility {
    public static final String MOD_ID = "doomsday_decoration";
    /**
     * The same seven names are repeated in curtainBlockIds, so a new colour must be added in both
     * places.
     */
    private static final Set<String> CURTAIN_BLOCK_PATHS = Set.of(
            "blackcurtains",
            "bluecurtains",
            "greencurtains",
            "greycurtains",
            "redcurtains",
            "whitecurtains",
            "yellowcurtains");

    private DoomsdayPresentationCompatibility() {
    }

    /**
     * Recognizes curtain block ids in either the Doomsday Decoration or the b7_decor namespace.
     */
    public static boolean isCurtainBlock(Identifier blockId) {
        // A null id returns false instead of failing: b7_decor:redcurtains matches, while
        // doomsday_decoration:redcurtain does not.
        return blockId != null
                && (MOD_ID.equals(blockId.getNamespace())
                || "b7_decor".equals(blockId.getNamespace()))
                && CURTAIN_BLOCK_PATHS.contains(blockId.getPath());
    }

    /**
     * Holds only doomsday_decoration ids, so a b7_decor curtain passes isCurtainBlock yet is
     * absent from this set.
     */
    public static Set<Identifier> curtainBlockIds() {
        return Set.of(
                id("blackcurtains"),
                id("bluecurtains"),
                id("greencurtains"),
                id("greycurtains"),
                id("redcurtains"),
                id("whitecurtains"),
                id("yellowcurtains"));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
