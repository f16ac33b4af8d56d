// Stand-in for the loader's IItemDecorator: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

/** Draws extra decoration over an item stack in a slot; returns whether it changed render state. */
@FunctionalInterface
public interface IItemDecorator {
    boolean render(GuiGraphicsExtractor graphics, Font font, ItemStack stack, int xOffset, int yOffset);
}
