// Stand-in for the game's Prediction: plain, only what b7_core calls.
package net.minecraft.util;

/** Whether the client predicts an inventory change or only the server makes it. */
public enum Prediction {
    SERVER_ONLY
}
