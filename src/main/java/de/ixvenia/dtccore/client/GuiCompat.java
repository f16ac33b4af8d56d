/*
 * Draws a texture region on a GuiGraphics with blending enabled for the duration of the blit. An
 * optional packed ARGB tint is applied before the draw and reset afterwards. The shorter overload
 * passes -1, which skips tinting entirely.
 */
package de.ixvenia.dtccore.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class GuiCompat {
    private GuiCompat() {
    }

    /** Blits a texture region with blending, tinted by the ARGB color unless it is -1. */
    public static void blitTextured(GuiGraphics graphics, ResourceLocation location, int x, int y,
            float u, float v, int width, int height, int uWidth, int vHeight,
            int textureWidth, int textureHeight, int color) {
        // -1 (0xFFFFFFFF) marks the untinted case, so neither the tint call nor the reset happens.
        boolean tinted = color != -1;
        if (tinted) {
            // The channels become 0–1 floats. For example, 0x80FF0000 gives red 1.0, green 0, blue
            // 0 and alpha 128/255 ≈ 0.502. The unsigned shift keeps alpha from going negative.
            graphics.m_280246_((color >> 16 & 255) / 255f, (color >> 8 & 255) / 255f,
                    (color & 255) / 255f, (color >>> 24) / 255f);
        }

        // Blending is switched on only around the blit and then disabled again.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.m_280411_(location, x, y, width, height, u, v, uWidth, vHeight,
                textureWidth, textureHeight);
        RenderSystem.disableBlend();

        if (tinted) {
            // Resets the values set above to all ones so the tint does not carry into later draws
            // on the same graphics.
            graphics.m_280246_(1.0f, 1.0f, 1.0f, 1.0f);
        }
    }

    public static void blitTextured(GuiGraphics graphics, ResourceLocation location, int x, int y,
            float u, float v, int width, int height, int uWidth, int vHeight,
            int textureWidth, int textureHeight) {
        blitTextured(graphics, location, x, y, u, v, width, height, uWidth, vHeight,
                textureWidth, textureHeight, -1);
    }
}
