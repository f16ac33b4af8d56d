// Stand-in for the game's SwingAnimationType: plain, only what b7_core calls.
package net.minecraft.world.item;

public enum SwingAnimationType {
    /**
     * Vanilla has more swing types; this stub defines only NONE.
     */
    NONE
}
