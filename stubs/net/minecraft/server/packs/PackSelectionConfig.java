// Stand-in for the game's PackSelectionConfig: plain, only what b7_core calls.
package net.minecraft.server.packs;

import net.minecraft.server.packs.repository.Pack;

/** Whether a pack is always on, where it goes in the order, and whether that place is fixed. */
public record PackSelectionConfig(boolean required, Pack.Position defaultPosition, boolean fixedPosition) {
}
