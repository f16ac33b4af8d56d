// Stand-in for the game's GuiGraphicsExtractor: plain, only what b7_core calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

/**
 * Collects one frame of GUI drawing. Nothing is rasterised; the text drawn (and tooltip lines
 * requested) and the rectangles filled are kept in order so a HUD's output can be read back.
 */
public class GuiGraphicsExtractor {
    /** One filled rectangle in GUI pixels (the pose is not applied) and its ARGB colour. */
    public record Fill(int x0, int y0, int x1, int y1, int color) {
    }

    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<String> drawnText = new ArrayList<>();
    private final List<Fill> fills = new ArrayList<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        fills.add(new Fill(x0, y0, x1, y1, color));
    }

    /**
     * Only the string is kept, for both text overloads; position, colour and shadow are ignored,
     * unlike the game, which draws the text there.
     */
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        drawnText.add(text.getString());
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        drawnText.add(Font.textOf(text));
    }

    /**
     * Both blit overloads and fakeItem draw and record nothing, unlike the game, so textures and
     * items leave no trace in fills or drawnText.
     */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
            int width, int height, int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
            int width, int height, int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {
    }

    public void fakeItem(ItemStack stack, int x, int y) {
    }

    /**
     * The game shows these lines as a tooltip on the next frame; here they are appended to
     * drawnText at once, after whatever text was drawn before.
     */
    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int mouseX, int mouseY) {
        for (Component line : lines) {
            drawnText.add(line.getString());
        }
    }

    /** Lets the element build its vertices; the vertices themselves are dropped. */
    public void submitGuiElement(GuiElementRenderState element) {
        element.buildVertices(new VertexConsumer() {
            @Override
            public VertexConsumer addVertexWith2DPose(Matrix3x2f pose, float x, float y) {
                return this;
            }

            @Override
            public VertexConsumer setColor(int argb) {
                return this;
            }
        });
    }

    /** Every rectangle filled so far, in drawing order. */
    public List<Fill> fills() {
        return Collections.unmodifiableList(fills);
    }

    /** Every string drawn so far, in drawing order. */
    public List<String> drawnText() {
        return Collections.unmodifiableList(drawnText);
    }
}
