// Stand-in for the game's Pose: plain, only what b7_core calls.
package net.minecraft.world.entity;

/**
 * The game has many more poses, such as CROUCHING, SLEEPING and DYING.
 */
public enum Pose {
    STANDING,
    SWIMMING
}
