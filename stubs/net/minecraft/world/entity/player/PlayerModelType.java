// Stand-in for the game's PlayerModelType: plain, only what b7_core calls.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    WIDE,
    SLIM
}
