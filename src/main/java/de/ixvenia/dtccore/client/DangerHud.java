/*
 * Draws a bordered panel for the active hazard zone, all read from ClientDangerState. It shows a
 * protection icon, the translated zone name, an m:ss countdown and a sheltered or exposed status
 * line. Nothing is drawn unless the hazard HUD flag is on and the zone requires a protection type.
 * panelLeft and panelTop place the panel at the top right. It drops lower when its left edge would
 * reach into a centered radar strip.
 */
package de.ixvenia.dtccore.client;

import de.ixvenia.dtccore.api.ProtectionType;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;

/** Top-right hazard zone panel with countdown and shelter status. */
public final class DangerHud {
    static final int WIDTH = 146;
    // Horizontally centered radar footprint at the top of the screen, plus gap.
    private static final int RADAR_WIDTH = 168;
    private static final int RADAR_GAP = 2;
    private static final int RIGHT = 7;
    private static final int TOP = 7;
    // Panel top used when the panel would overlap the radar footprint.
    private static final int NARROW_TOP = 58;

    private DangerHud() {}

    public static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (!ClientDangerState.showHazardHud()) return;
        var zone = ClientDangerState.activeZone();
        ProtectionType protection = zone.requiredProtection();
        if (protection == null) return;
        // Rounds ticks up to whole seconds: 401 ticks gives 420 / 20 = 21, shown as 0:21, and a
        // single tick still shows 0:01.
        int seconds = (ClientDangerState.remainingTicks() + 19) / 20;
        int minutes = seconds / 60;
        int remaining = seconds % 60;
        int borderColor = ClientDangerState.lowWarning() ? 0xFFE34832 : 0xFF65A670; // color: danger border / neutral border
        int panelLeft = panelLeft(graphics.guiWidth());
        int panelTop = panelTop(graphics.guiWidth());
        // The sheltered layout is taller because its status line sits at y + 18, below the exposed
        // line's y + 16.
        int panelHeight = ClientDangerState.sheltered() ? 38 : 28;

        graphics.fill(panelLeft, panelTop, panelLeft + WIDTH, panelTop + panelHeight, 0xC8121519); // color: dark HUD surface alpha 200/255
        // These four one-pixel fills draw the top, bottom, left and right border over the
        // background.
        graphics.fill(panelLeft, panelTop, panelLeft + WIDTH, panelTop + 1, borderColor);
        graphics.fill(panelLeft, panelTop + panelHeight - 1, panelLeft + WIDTH, panelTop + panelHeight, borderColor);
        graphics.fill(panelLeft, panelTop, panelLeft + 1, panelTop + panelHeight, borderColor);
        graphics.fill(panelLeft + WIDTH - 1, panelTop, panelLeft + WIDTH, panelTop + panelHeight, borderColor);

        // Draws the whole 32×32 texture scaled down to an 18×18 icon.
        graphics.blit(RenderPipelines.GUI_TEXTURED, ProtectionIcons.texture(protection),
                panelLeft + 5, panelTop + 5, 0.0F, 0.0F, 18, 18, 32, 32, 32, 32);
        var font = Minecraft.getInstance().font;
        var zoneName = Component.translatable("zone.b7_core." + zone.name().toLowerCase(Locale.ROOT));
        var countdown = Component.literal("%d:%02d".formatted(minutes, remaining));
        graphics.text(font, zoneName, panelLeft + 28, panelTop + 5, 0xFFF0F0F0, true);
        graphics.text(font, countdown, panelLeft + WIDTH - 35, panelTop + 5,
                ClientDangerState.lowWarning() ? 0xFFFF6A55 : 0xFFFFFFFF, true); // color: danger timer / neutral timer

        if (ClientDangerState.sheltered()) {
            graphics.text(font, Component.translatable("hud.b7_core.hazard.sheltered"),
                    panelLeft + 28, panelTop + 18, 0xFF70D69A, true);
        } else {
            graphics.text(font, Component.translatable("hud.b7_core.hazard.exposed"),
                    panelLeft + 28, panelTop + 16,
                    ClientDangerState.lowWarning() ? 0xFFFF8B72 : 0xFFD5B36D, true);
        }
    }

    /**
     * Anchored 7 px from the right edge but never closer than 4 px to the left edge on narrow
     * screens.
     */
    static int panelLeft(int screenWidth) { return Math.max(4, screenWidth - WIDTH - RIGHT); }

    /** Drops below the radar footprint when the panel's left edge would overlap it. */
    static int panelTop(int screenWidth) {
        // Width 480: left 327 vs radar end 156 + 168 + 2 = 326, no overlap, top 7. Width 400: left
        // 247 vs 286, overlap, top 58.
        boolean overlapsRadar = panelLeft(screenWidth) < Math.max(4, (screenWidth - RADAR_WIDTH) / 2) + RADAR_WIDTH + RADAR_GAP;
        return overlapsRadar ? NARROW_TOP : TOP;
    }
}
