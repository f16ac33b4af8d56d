/*
 * After the inventory screen renders, draws an 84×36 panel with a title and one icon for every
 * protection type, in declaration order. Each icon is lit and framed green when
 * `ClientDangerState` reports that protection, and dimmed otherwise. Hovering an icon queues a
 * tooltip with its name, description and status for the next frame. The panel prefers to sit left
 * of and below the inventory image, and falls back to the screen edge or the image's top.
 */
package de.ixvenia.dtccore.client;

import de.calsator.neofab.Bruecke2K;
import de.calsator.neofab.neoforge.client.event.ScreenEvent;
import de.ixvenia.dtccore.api.ProtectionType;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;

public final class ProtectionInventoryPanel {
    private static final int PANEL_WIDTH = 84;
    private static final int PANEL_HEIGHT = 36;
    private static final int ICON_SIZE = 16;

    private ProtectionInventoryPanel() {}

    public static void render(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof InventoryScreen inventoryScreen))
            return;

        GuiGraphicsExtractor guiGraphics = event.getGuiGraphics();
        // The panel is placed 5 px left of the inventory if that leaves x ≥ 3; otherwise it moves
        // to the right screen edge. For example, left position 60 gives -29, so the fallback
        // `guiWidth - 87` is used.
        int preferredLeft = Bruecke2K.screen_getLeftPos(inventoryScreen) - PANEL_WIDTH - 5;
        int left = preferredLeft >= 3 ? preferredLeft
                : Math.max(3, guiGraphics.guiWidth() - PANEL_WIDTH - 3);
        // The panel goes 3 px below the inventory image if it fits on screen; otherwise it aligns
        // with the image's top, but no higher than y 3.
        int preferredTop = Bruecke2K.screen_getTopPos(inventoryScreen)
                + Bruecke2K.screen_getImageHeight(inventoryScreen) + 3;
        int top = preferredTop + PANEL_HEIGHT <= guiGraphics.guiHeight()
                ? preferredTop : Math.max(3, Bruecke2K.screen_getTopPos(inventoryScreen));

        // Draws a translucent body, then a light top edge and a dark bottom edge.
        guiGraphics.fill(left, top, left + PANEL_WIDTH, top + PANEL_HEIGHT, 0xE0121519);
        guiGraphics.fill(left, top, left + PANEL_WIDTH, top + 1, 0xFF6B7178);
        guiGraphics.fill(left, top + PANEL_HEIGHT - 1, left + PANEL_WIDTH,
                top + PANEL_HEIGHT, 0xFF33383E);
        Font font = Minecraft.getInstance().font;
        guiGraphics.text(font, Component.translatable("gui.b7_core.area_protection"),
                left + 4, top + 3, 0xFFE2E2E2, false);

        // Icons sit below the title row and step 19 px apart: 16 px of icon plus a 3 px gap.
        int x = left + 5;
        int y = top + 16;
        for (ProtectionType type : ProtectionType.values()) {
            boolean unlocked = ClientDangerState.hasProtection(type);
            guiGraphics.fill(x - 1, y - 1, x + ICON_SIZE + 1, y + ICON_SIZE + 1,
                    unlocked ? 0xFF55715D : 0xFF30343A);
            // The whole 32×32 texture is drawn scaled into a 16×16 square and tinted dark when the
            // protection is locked.
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, ProtectionIcons.texture(type), x, y,
                    0.0F, 0.0F, ICON_SIZE, ICON_SIZE, 32, 32, 32, 32,
                    unlocked ? 0xFFFFFFFF : 0xFF34383D);
            // The hit test is half-open, so the pixel just past the icon's right or bottom edge
            // does not count as a hover.
            if (event.getMouseX() >= x && event.getMouseX() < x + ICON_SIZE
                    && event.getMouseY() >= y && event.getMouseY() < y + ICON_SIZE) {
                guiGraphics.setComponentTooltipForNextFrame(font, List.of(
                        Component.translatable("protection.b7_core." + type.serializedName())
                                .withStyle(unlocked ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY),
                        Component.translatable("protection.b7_core."
                                        + type.serializedName() + ".description")
                                .withStyle(ChatFormatting.GRAY),
                        Component.translatable(unlocked
                                        ? "gui.b7_core.protection_unlocked"
                                        : "gui.b7_core.protection_locked")
                                .withStyle(unlocked ? ChatFormatting.GREEN : ChatFormatting.RED)
                ), event.getMouseX(), event.getMouseY());
            }
            x += ICON_SIZE + 3;
        }
    }
}
