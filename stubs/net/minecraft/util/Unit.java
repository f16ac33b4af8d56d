// Stand-in for the game's Unit: plain, only what b7_core calls.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
