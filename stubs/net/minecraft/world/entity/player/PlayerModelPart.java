// Stand-in for the game's PlayerModelPart: plain, only what b7_core calls.
package net.minecraft.world.entity.player;

public enum PlayerModelPart {
    LEFT_SLEEVE,
    RIGHT_SLEEVE
}
