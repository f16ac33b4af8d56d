// Stand-in for the game's BooleanOp: plain, only what b7_core calls.
package net.minecraft.world.phys.shapes;

public enum BooleanOp {
    ONLY_FIRST
}
