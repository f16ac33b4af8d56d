// Stand-in for the game's MoverType: plain, only what b7_core calls.
package net.minecraft.world.entity;

/**
 * The game also has PLAYER, PISTON, SHULKER_BOX and SHULKER.
 */
public enum MoverType {
    SELF
}
