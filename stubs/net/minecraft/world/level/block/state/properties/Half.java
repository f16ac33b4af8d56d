// Stand-in for the game's Half: plain, only what b7_core calls.
package net.minecraft.world.level.block.state.properties;

public enum Half {
    TOP,
    BOTTOM
}
