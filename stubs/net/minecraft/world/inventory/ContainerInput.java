// Stand-in for the game's ContainerInput: plain, only what b7_core calls.
package net.minecraft.world.inventory;

/** The kind of click a menu receives. */
public enum ContainerInput {
    PICKUP,
    QUICK_MOVE
}
