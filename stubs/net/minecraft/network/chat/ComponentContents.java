// Stand-in for the game's ComponentContents: plain, only what b7_core calls.
package net.minecraft.network.chat;

/** What a component says by itself (without siblings and style). */
public interface ComponentContents {
    /** The plain text of the contents. */
    String text();
}
