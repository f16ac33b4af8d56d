// Stand-in for the game's ClientTooltipComponent: plain, only what b7_core calls.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

/** One drawn tooltip entry; its height decides the tooltip's layout. */
@FunctionalInterface
public interface ClientTooltipComponent {
    int getHeight(Font font);

    /** The stand-in has no client renderer for image components, so they take no height. */
    static ClientTooltipComponent create(TooltipComponent component) {
        return font -> 0;
    }
}
