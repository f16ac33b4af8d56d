// Stand-in for the game's ClientTooltipPositioner: plain, only what b7_core calls.
package net.minecraft.client.gui.screens.inventory.tooltip;

/** Decides where a tooltip is placed. */
public interface ClientTooltipPositioner {
}
