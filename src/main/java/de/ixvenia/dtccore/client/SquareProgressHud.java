/*
 * Draws the centred square progress frame for the current harvest action, or hands off to the
 * carcass HUD. render checks state in a fixed order: an aimed ground package suppresses
 * everything, and table butchering, carcass targets or no active action go to CarcassHoldHud. Only
 * the remaining case draws the standard frame. That frame reads progress from ClientSkinningState,
 * splits it into eight half-side segments through SquarePerimeter, and writes a translated percent
 * label with optional tool and freshness lines under it.
 */
package de.ixvenia.dtccore.client;

import de.ixvenia.dtccore.config.ClientConfig;
import de.ixvenia.dtccore.core.SquarePerimeter;
import de.ixvenia.dtccore.survival.harvesting.HarvestAction;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Zentral gezeichnete Rahmenfortschrittsanzeige. */
public final class SquareProgressHud {
    /**
     * Holds one label for each action ordinal and each percent from 0 to 100, built once at class
     * load so rendering only looks them up.
     */
    private static final Component[][] LABELS = createLabels();

    private SquareProgressHud() {
    }

    public static void render(final GuiGraphicsExtractor graphics, final DeltaTracker tickCounter) {
        // Checked first, so an aimed ground package hides every progress display, the carcass ones
        // included.
        if (GroundPackageControls.isAimed()) {
            return;
        }

        if (ClientSkinningState.isTableButchering()) {
            CarcassHoldHud.renderTable(graphics, tickCounter);
            return;
        }

        // The inactive state also goes to CarcassHoldHud, so the standard frame appears only for
        // an active target that is not a carcass.
        if (!ClientSkinningState.isActive() || ClientSkinningState.isCarcassTarget()) {
            CarcassHoldHud.render(graphics, tickCounter);
            return;
        }

        renderStandardProgress(graphics);
    }

    private static void renderStandardProgress(final GuiGraphicsExtractor graphics) {
        final double progress = ClientSkinningState.progress();
        final int size = ClientConfig.size();
        final int thickness = ClientConfig.thickness();
        // The square is centred on the screen plus the configured offsets; a 320 by 240 GUI with
        // size 32 and zero offsets gives left 144, top 104, right 176, bottom 136 and half 16.
        final int half = size / 2;
        final int centerX = graphics.guiWidth() / 2 + ClientConfig.offsetX();
        final int centerY = graphics.guiHeight() / 2 + ClientConfig.offsetY();
        final int left = centerX - half;
        final int top = centerY - half;
        final int right = left + size;
        final int bottom = top + size;

        // The track is drawn first so the progress segments paint over it.
        drawTrack(graphics, left, top, right, bottom, thickness, ClientConfig.trackColor());
        // Segments with zero fill are skipped because drawSegment always draws at least one pixel.
        for (int segment = 0; segment < 8; segment++) {
            final double filled = SquarePerimeter.segmentFill(progress, segment);
            if (filled > 0.0D) {
                drawSegment(graphics, segment, filled, left, top, right, bottom, centerX, centerY, half,
                        thickness, ClientConfig.progressColor());
            }
        }

        final int percent = SquarePerimeter.percent(progress);
        // Indexes the table by percent directly, so percent must lie in 0..100 or the lookup
        // throws.
        final Component label = LABELS[ClientSkinningState.action().ordinal()][percent];
        final Font font = Minecraft.getInstance().font;
        // Text starts 5 pixels below the outer edge of the bottom bar; the tool and freshness
        // lines use fixed offsets of 11 and 22, so the freshness line keeps its place when there
        // is no tool line.
        final int hudY = bottom + thickness + 5;
        graphics.text(font, label, centerX - font.width(label) / 2, hudY, 0xFFFFFFFF, true);

        final Component toolLine = ClientSkinningState.toolLine();
        if (ClientSkinningState.hasToolLine()) {
            graphics.text(font, toolLine, centerX - font.width(toolLine) / 2, hudY + 11,
                    0xFFD8D8D8, true);
        }
        final Component freshnessLine = ClientSkinningState.freshnessLine();
        if (ClientSkinningState.hasFreshnessLine()) {
            graphics.text(font, freshnessLine, centerX - font.width(freshnessLine) / 2, hudY + 22,
                    0xFFB8B8B8, true);
        }
    }

    private static void drawTrack(final GuiGraphicsExtractor graphics, final int left, final int top,
                                  final int right, final int bottom, final int thickness, final int color) {
        // Each bar extends thickness to the right or downward from its edge, so the right and
        // bottom bars lie outside the square and the track covers size + thickness each way.
        graphics.fill(left, top, right + thickness, top + thickness, color);
        graphics.fill(right, top, right + thickness, bottom + thickness, color);
        graphics.fill(left, bottom, right + thickness, bottom + thickness, color);
        graphics.fill(left, top, left + thickness, bottom + thickness, color);
    }

    private static void drawSegment(final GuiGraphicsExtractor graphics, final int segment,
                                    final double filled, final int left, final int top, final int right,
                                    final int bottom, final int centerX, final int centerY,
                                    final int half, final int thickness, final int color) {
        // Length in pixels along one half-side is ceil(filled * half) clamped to 1..half; with
        // half 16, a fill of 0.3 gives ceil(4.8) = 5.
        final int length = Math.min(half, Math.max(1, (int) Math.ceil(filled * half)));
        // Segments run clockwise from the top centre. Segment 0 grows right from the centre, 1 and
        // 2 grow down the right side, 3 and 4 grow left along the bottom, 5 and 6 grow up the left
        // side, and 7 grows right from the top-left corner.
        switch (segment) {
            case 0 -> graphics.fill(centerX, top, centerX + length, top + thickness, color);
            case 1 -> graphics.fill(right, top, right + thickness, top + length, color);
            case 2 -> graphics.fill(right, centerY, right + thickness, centerY + length, color);
            case 3 -> graphics.fill(right - length, bottom, right + thickness, bottom + thickness, color);
            case 4 -> graphics.fill(centerX - length, bottom, centerX, bottom + thickness, color);
            case 5 -> graphics.fill(left, bottom - length, left + thickness, bottom + thickness, color);
            case 6 -> graphics.fill(left, centerY - length, left + thickness, centerY, color);
            case 7 -> graphics.fill(left, top, left + length, top + thickness, color);
            default -> throw new IllegalArgumentException("segment");
        }
    }

    private static Component[][] createLabels() {
        final HarvestAction[] actions = HarvestAction.values();
        // 101 slots per action cover 0 through 100 inclusive.
        final Component[][] labels = new Component[actions.length][101];
        for (final HarvestAction action : actions) {
            final Component actionName = Component.translatable(
                    "action.b7_core." + action.serializedName());
            for (int percent = 0; percent <= 100; percent++) {
                // The translated action name is passed as an argument to the shared progress key,
                // together with the percent number.
                labels[action.ordinal()][percent] = Component.translatable(
                        "hud.b7_core.interaction_progress", actionName, percent);
            }
        }
        return labels;
    }
}
