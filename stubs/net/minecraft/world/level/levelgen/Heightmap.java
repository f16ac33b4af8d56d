// Stand-in for the game's Heightmap: plain, only what b7_core calls.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        MOTION_BLOCKING_NO_LEAVES
    }
}
