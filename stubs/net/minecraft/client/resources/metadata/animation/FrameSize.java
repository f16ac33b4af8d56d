// Stand-in for the game's FrameSize: plain, only what b7_core calls.
package net.minecraft.client.resources.metadata.animation;

/** The size of one sprite frame in pixels. */
public record FrameSize(int width, int height) {
}
