// Stand-in for the game's FormattedText: plain, only what b7_core calls.
package net.minecraft.network.chat;

/** A piece of text. */
public interface FormattedText {
    /** The plain text. */
    String getString();
}
