// Stand-in for the game's PackSource: plain, only what b7_core calls.
package net.minecraft.server.packs.repository;

/** Who provides a pack. */
public enum PackSource {
    /**
     * An enum here; in the game PackSource is an interface with constants such as DEFAULT, WORLD
     * and SERVER.
     */
    BUILT_IN
}
