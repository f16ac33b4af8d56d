// Stand-in for the game's SwingAnimation: plain, only what b7_core calls.
package net.minecraft.world.item.component;

import net.minecraft.world.item.SwingAnimationType;

/** How an item swings and how many ticks one swing lasts. */
public record SwingAnimation(SwingAnimationType type, int duration) {
}
