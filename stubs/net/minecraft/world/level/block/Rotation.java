// Stand-in for the game's Rotation: plain, only what b7_core calls.
package net.minecraft.world.level.block;

public enum Rotation {
    /**
     * Only NONE of the game's four rotations.
     */
    NONE
}
