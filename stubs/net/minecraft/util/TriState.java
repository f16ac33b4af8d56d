// Stand-in for the game's TriState: plain, only what b7_core calls.
package net.minecraft.util;

public enum TriState {
    TRUE,
    FALSE,
    DEFAULT
}
