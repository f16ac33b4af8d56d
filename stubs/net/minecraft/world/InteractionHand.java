// Stand-in for the game's InteractionHand: plain, only what b7_core calls.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
