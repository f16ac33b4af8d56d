// Stand-in for the game's TooltipComponent: plain, only what b7_core calls.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
