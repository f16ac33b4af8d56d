/*
 * Draws a hold-to-confirm prompt: a frame whose black backdrop covers the whole path and whose
 * white stroke covers only the `progress` fraction, with a shadowed label centred on it and shrunk
 * to fit inside. `draw` clamps the size and builds a screen-space bounding box from the current
 * pose, clipped to the active scissor. It submits a `SquareFrame` render state only if part of
 * that box is still visible. `SquareFrame` turns the path into quads, taking each point's position
 * from `HoldProgress.x` and `HoldProgress.y`. The label always goes through the normal text path,
 * inside its own pushed and popped pose.
 */
package de.ixvenia.dtccore.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import de.calsator.neofab.Bruecke2K;
import de.ixvenia.dtccore.core.HoldProgress;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2f;
import org.jspecify.annotations.Nullable;

public final class HoldInteractionPrompt {
    private HoldInteractionPrompt() {}

    public static void draw(GuiGraphicsExtractor guiGraphics, int centerX, int centerY, double progress, Component label) {
        // Uses a diameter of 36 and a thickness of 2.
        draw(guiGraphics, centerX, centerY, progress, label, 36, 2);
    }

    public static void draw(GuiGraphicsExtractor guiGraphics, int centerX, int centerY, double progress, Component label, int diameter, int thickness) {
        // Clamps the diameter to 16..160, then clears the low bit so it is even and the radius is
        // whole; for example, 37 becomes 36 and the radius is 18.
        int clampedDiameter = Math.max(16, Math.min(160, diameter));
        clampedDiameter &= ~1;
        float radius = clampedDiameter / 2.0F;
        // Thickness may be at most a quarter of the diameter; with diameter 36, a requested 20
        // becomes 9, and 0 becomes 1.
        float clampedThickness = Math.max(1, Math.min(thickness, clampedDiameter / 4));
        // The JOML copy constructor takes a snapshot, so the later push, translate and scale for
        // the label do not change the pose the render state keeps.
        Matrix3x2f pose = new Matrix3x2f(guiGraphics.pose());
        ScreenRectangle scissor = Bruecke2K.scissorPeek(guiGraphics);
        // The box is padded by one pixel on each side so it still covers the 0.65 feather drawn
        // beyond the radius.
        ScreenRectangle bounds = new ScreenRectangle(
                centerX - clampedDiameter / 2 - 1,
                centerY - clampedDiameter / 2 - 1,
                clampedDiameter + 2,
                clampedDiameter + 2
        ).transformMaxBounds(pose);
        // `intersection` returns null when the box lies wholly outside the scissor, and then the
        // frame is skipped.
        if (scissor != null) bounds = bounds.intersection(scissor);
        if (bounds != null) {
            Bruecke2K.guiElement(guiGraphics, new SquareFrame(pose, centerX, centerY, radius,
                    clampedThickness, HoldProgress.clamp(progress), scissor, bounds));
        }
        Font font = Minecraft.getInstance().font;
        int textWidth = font.width(label);
        // The label gets the interior width minus an 8-pixel margin, but never less than 4; for
        // diameter 36 and thickness 2 that is 36 - 4 - 8 = 24.
        float availableWidth = Math.max(4.0F, clampedDiameter - 2.0F * clampedThickness - 8.0F);
        // The scale never exceeds 1, and `max(1, ...)` avoids dividing by zero for an empty label;
        // a label 48 wide in a 24-wide space is drawn at 0.5.
        float textScale = Math.min(1.0F, availableWidth / Math.max(1, textWidth));
        guiGraphics.pose().pushMatrix();
        guiGraphics.pose().translate(centerX, centerY);
        guiGraphics.pose().scale(textScale, textScale);
        // The x offset is half the unscaled width, so scaling about the translated centre keeps
        // the text centred.
        guiGraphics.text(font, label, -textWidth / 2, -4, 0xFFFFFFFF, true);
        guiGraphics.pose().popMatrix();
    }

    private record SquareFrame(Matrix3x2f pose, int x, int y, float radius, float thickness,
                               double progress, @Nullable ScreenRectangle scissorArea,
                               @Nullable ScreenRectangle bounds) implements GuiElementRenderState {
        /**
         * The path is split into eight equal pieces, and each piece is drawn as its own set of
         * bands.
         */
        private static final int SEGMENTS = 8;
        private static final float FEATHER = 0.65F;

        @Override public RenderPipeline pipeline() { return RenderPipelines.GUI; }
        @Override public TextureSetup textureSetup() { return TextureSetup.noTexture(); }

        @Override
        public void buildVertices(VertexConsumer buffer) {
            // The full black backdrop is emitted before the white progress stroke, so the stroke
            // lands on top of it.
            perimeter(buffer, 1.0, 0xFF000000); perimeter(buffer, progress, 0xFFFFFFFF);
        }

        /**
         * Stops at the first piece whose start reaches `amount`; for 0.3 it draws 0..0.125,
         * 0.125..0.25 and 0.25..0.3, and for 0 it draws nothing.
         */
        private void perimeter(VertexConsumer buffer, double amount, int color) {
            int transparent = color & 0x00FFFFFF;
            for (int segment = 0; segment < SEGMENTS; ++segment) {
                double start = segment / (double) SEGMENTS;
                if (start >= amount) break;
                double end = Math.min(amount, (segment + 1) / (double) SEGMENTS);
                // Draws a solid band across the thickness, then feathers that fade to transparent
                // just outside the radius and just inside the inner edge.
                band(buffer, start, end, radius - thickness, radius, color, color);
                band(buffer, start, end, radius, radius + FEATHER, color, transparent);
                band(buffer, start, end, radius - thickness - FEATHER, radius - thickness, transparent, color);
            }
        }

        /**
         * Emits one quad in the order start-outer, start-inner, end-inner, end-outer.
         */
        private void band(VertexConsumer buffer, double start, double end, float inner, float outer, int innerColor, int outerColor) {
            vertex(buffer, start, outer, outerColor); vertex(buffer, start, inner, innerColor);
            vertex(buffer, end, inner, innerColor); vertex(buffer, end, outer, outerColor);
        }

        /**
         * `offset` is passed to `HoldProgress` together with the path position, and the point is
         * then mapped through the stored pose.
         */
        private void vertex(VertexConsumer buffer, double progress, float offset, int color) {
            buffer.addVertexWith2DPose(pose, x + HoldProgress.x(progress, offset),
                    y + HoldProgress.y(progress, offset)).setColor(color);
        }
    }
}
