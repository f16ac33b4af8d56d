// Stand-in for the game's KeyEvent: plain, only what b7_core calls.
package net.minecraft.client.input;

/** One keyboard event: the key code, its scancode and the modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers) {
}
