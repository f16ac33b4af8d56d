// Stand-in for the game's DoubleBlockHalf: plain, only what b7_core calls.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER,
    LOWER
}
