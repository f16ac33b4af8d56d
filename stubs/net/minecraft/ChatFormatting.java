// Stand-in for the game's ChatFormatting: plain, only what b7_core calls.
package net.minecraft;

/** Text colours, applied to a component's Style. */
public enum ChatFormatting {
    BLUE,
    DARK_GREEN,
    DARK_AQUA,
    GREEN,
    GRAY,
    DARK_GRAY,
    RED,
    LIGHT_PURPLE,
    YELLOW,
    GOLD
}
