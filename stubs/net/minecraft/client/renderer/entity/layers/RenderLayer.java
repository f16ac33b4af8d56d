// Stand-in for the game's RenderLayer: plain, only what b7_core calls.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/** Something drawn over a renderer's model, such as equipment or an overlay. */
public abstract class RenderLayer<S extends EntityRenderState, M extends Model<? super S>> {
    private final RenderLayerParent<S, M> renderer;

    public RenderLayer(RenderLayerParent<S, M> renderer) {
        this.renderer = renderer;
    }

    public M getParentModel() {
        return renderer.getModel();
    }

    public abstract void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, S state,
            float yRot, float xRot);

    /** Draws a separate model posed from the same state, cut out and tinted; not when invisible. */
    protected static <S extends LivingEntityRenderState> void coloredCutoutModelCopyLayerRender(
            Model<? super S> model, Identifier texture, PoseStack poseStack, SubmitNodeCollector collector,
            int light, S state, int color, int order) {
        if (!state.isInvisible) {
            collector.order(order).submitModel(model, state, poseStack, RenderTypes.entityCutout(texture),
                    light, LivingEntityRenderer.getOverlayCoords(state, 0.0F), color, null, state.outlineColor);
        }
    }
}
