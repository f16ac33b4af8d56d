/*
 * Draws a six-pip tier bar across the top of an item slot for stacks that carry a tool tier.
 * register attaches one shared instance to every registered item, and render draws only when the
 * stack's tier is between 1 and 6.
 */
package de.ixvenia.dtccore.client;

import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.neoforge.client.IItemDecorator;
import de.calsator.neofab.neoforge.client.event.RegisterItemDecorationsEvent;
import de.ixvenia.dtccore.registry.ModDataComponents;
import de.ixvenia.dtccore.tier.ToolTier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Kleine Tierleiste als Item-Dekoration. */
public final class TierBarItemDecorator implements IItemDecorator {
    private static final TierBarItemDecorator INSTANCE = new TierBarItemDecorator();
    private static final int BACKGROUND = 0xD0101010;

    private TierBarItemDecorator() {
    }

    public static void register(final RegisterItemDecorationsEvent event) {
        for (final Item item : BuiltInRegistries.ITEM) {
            event.register(item, INSTANCE);
        }
    }

    @Override
    public boolean render(final GuiGraphicsExtractor graphics, final Font font, final ItemStack stack,
                          final int xOffset, final int yOffset) {
        // Stacks without the component default to 0 and draw nothing.
        final int tier = Bruecke2.dc_getOrDefault(stack, ModDataComponents.TOOL_TIER, 0);
        if (tier < 1 || tier > 6) {
            return false;
        }

        final int active = ToolTier.byNumber(tier).argbColor();
        // The dark background spans 14 by 2 pixels, from xOffset + 1 to xOffset + 15, along the
        // slot's top edge.
        graphics.fill(xOffset + 1, yOffset, xOffset + 15, yOffset + 2, BACKGROUND);
        // Pips are 1 pixel wide, placed every 2 pixels from xOffset + 2 to xOffset + 12; tier 3
        // lights pips 0 to 2 in the tier colour and leaves pips 3 to 5 dark.
        for (int i = 0; i < 6; i++) {
            final int x = xOffset + 2 + i * 2;
            graphics.fill(x, yOffset, x + 1, yOffset + 2, i < tier ? active : 0xFF353535);
        }
        return false;
    }
}
