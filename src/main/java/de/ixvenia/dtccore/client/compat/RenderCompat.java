package de.ixvenia.dtccore.client.compat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;

/**
 * Render calls taking a packed ARGB colour, split into float components for
 * the {@link ModelPart} and {@link Model} render methods.
 */
public final class RenderCompat {
    private RenderCompat() {
    }

    /**
     * rgba is decoded as 0xAARRGGBB: top byte alpha, low byte blue, each scaled to 0..1.
     */
    public static void render(ModelPart part, PoseStack pose, VertexConsumer vertexConsumer,
            int light, int overlay, int rgba) {
        part.m_104306_(pose, vertexConsumer, light, overlay,
                PortColor.red(rgba), PortColor.green(rgba), PortColor.blue(rgba),
                PortColor.alpha(rgba));
    }

    /** Render with the default white tint. */
    public static void render(ModelPart part, PoseStack pose, VertexConsumer vertexConsumer,
            int light, int overlay) {
        part.m_104301_(pose, vertexConsumer, light, overlay);
    }

    /**
     * Same 0xAARRGGBB decoding as render; passing -1 gives opaque white.
     */
    public static void renderToBuffer(Model model, PoseStack pose, VertexConsumer vertexConsumer,
            int light, int overlay, int rgba) {
        model.m_7695_(pose, vertexConsumer, light, overlay,
                PortColor.red(rgba), PortColor.green(rgba), PortColor.blue(rgba),
                PortColor.alpha(rgba));
    }
}
