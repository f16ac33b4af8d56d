// Stand-in for the loader's RenderTooltipEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.client.event;

import com.mojang.datafixers.util.Either;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

/** Posted while an item tooltip is laid out and drawn. */
public abstract class RenderTooltipEvent extends Event {
    private final ItemStack itemStack;

    protected RenderTooltipEvent(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    /**
     * Posted with the tooltip's entries (text or image) before they are laid out. The list is the
     * one the tooltip is built from, so changes to it are kept; a max width of 0 or less means no
     * limit.
     */
    public static class GatherComponents extends RenderTooltipEvent {
        private final int screenWidth;
        private final int screenHeight;
        private final List<Either<FormattedText, TooltipComponent>> tooltipElements;
        private int maxWidth;

        public GatherComponents(ItemStack itemStack, int screenWidth, int screenHeight,
                List<Either<FormattedText, TooltipComponent>> tooltipElements, int maxWidth) {
            super(itemStack);
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
            this.tooltipElements = tooltipElements;
            this.maxWidth = maxWidth;
        }

        public int getScreenWidth() {
            return screenWidth;
        }

        public int getScreenHeight() {
            return screenHeight;
        }

        public List<Either<FormattedText, TooltipComponent>> getTooltipElements() {
            return tooltipElements;
        }

        public int getMaxWidth() {
            return maxWidth;
        }

        public void setMaxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
        }
    }

    /** Posted before the laid-out tooltip is drawn; its position may be changed. */
    public static class Pre extends RenderTooltipEvent {
        /**
         * This Pre is not cancellable, unlike the loader's, where cancelling it stops the tooltip
         * from being drawn.
         */
        private final GuiGraphicsExtractor graphics;
        private final int screenWidth;
        private final int screenHeight;
        private final List<ClientTooltipComponent> components;
        private final Font font;
        private final ClientTooltipPositioner positioner;
        /**
         * Here x and the font are fixed, with no setters. The loader's Pre also has setX and
         * setFont, so in this stub listeners can only move the tooltip up or down.
         */
        private final int x;
        private int y;

        public Pre(ItemStack itemStack, GuiGraphicsExtractor graphics, int x, int y, int screenWidth,
                int screenHeight, List<ClientTooltipComponent> components, Font font,
                ClientTooltipPositioner positioner) {
            super(itemStack);
            this.graphics = graphics;
            this.x = x;
            this.y = y;
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
            this.components = List.copyOf(components);
            this.font = font;
            this.positioner = positioner;
        }

        public GuiGraphicsExtractor getGraphics() {
            return graphics;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public void setY(int y) {
            this.y = y;
        }

        public int getScreenWidth() {
            return screenWidth;
        }

        public int getScreenHeight() {
            return screenHeight;
        }

        public List<ClientTooltipComponent> getComponents() {
            return components;
        }

        public Font getFont() {
            return font;
        }

        public ClientTooltipPositioner getTooltipPositioner() {
            return positioner;
        }
    }
}
