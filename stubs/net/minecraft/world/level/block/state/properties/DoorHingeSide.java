// Stand-in for the game's DoorHingeSide: plain, only what b7_core calls.
package net.minecraft.world.level.block.state.properties;

public enum DoorHingeSide {
    LEFT,
    RIGHT
}
