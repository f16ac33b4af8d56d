// Stand-in for the game's DefaultTooltipPositioner: plain, only what b7_core calls.
package net.minecraft.client.gui.screens.inventory.tooltip;

/** The positioner a tooltip gets unless a screen supplies its own. */
public final class DefaultTooltipPositioner implements ClientTooltipPositioner {
    public static final DefaultTooltipPositioner INSTANCE = new DefaultTooltipPositioner();

    private DefaultTooltipPositioner() {
    }
}
