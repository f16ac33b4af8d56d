/*
 * Third-person player layer that draws the hand wrap over each arm whose bit is set in the mask
 * stored on the render state. It copies the parent model's arm pose onto the shared wrap part, so
 * the wrap follows the animated arm, and submits it with a cutout render type. The slim flag picks
 * the slim or wide baked mesh. The one-argument constructor takes that flag from
 * B7Modellbreite.schmal.
 */
package de.ixvenia.dtccore.client;

import com.mojang.blaze3d.vertex.PoseStack;

import de.calsator.neofab.Bruecke2K;
import de.ixvenia.dtccore.DtcCore;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;

public final class HandWrapPlayerLayer
        extends RenderLayer<AvatarRenderState, PlayerModel> {
    private static final Identifier WRAP_TEXTURE = DtcCore.id(
            "textures/entity/hand_wraps_overlay.png");
    private static final RenderType WRAP_RENDER_TYPE =
            RenderTypes.entityCutout(WRAP_TEXTURE);
    /**
     * Chosen per renderer, so slim player renderers get the narrower wrap mesh.
     */
    private final boolean slim;

    HandWrapPlayerLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent, boolean slim) {
        super(parent);
        this.slim = slim;
    }

    @Override
    public void submit(PoseStack pose, net.minecraft.client.renderer.SubmitNodeCollector collector,
            int packedLight, AvatarRenderState state, float yRot, float xRot) {
        Integer mask = Bruecke2K.renderDataGet(state, HandWrapFirstPersonRenderer.WRAPPED_ARMS);
        // A null mask means neither arm holds wraps, and an invisible player gets no wrap, so
        // nothing floats in the air.
        if (mask == null || state.isInvisible) return;
        renderArm(HumanoidArm.RIGHT, mask, pose, collector, packedLight, state);
        renderArm(HumanoidArm.LEFT, mask, pose, collector, packedLight, state);
    }

    private void renderArm(HumanoidArm humanoidArm, Integer mask, PoseStack pose,
            net.minecraft.client.renderer.SubmitNodeCollector collector, int packedLight,
            AvatarRenderState state) {
        // Copying the stored pose moves and rotates the shared wrap part onto the arm's current
        // animation, and copying visibility hides the wrap whenever the arm itself is hidden.
        if (!HandWrapFirstPersonRenderer.isWrapped(mask, humanoidArm)) return;
        ModelPart source = getParentModel().getArm(humanoidArm);
        ModelPart arm = HandWrapFirstPersonRenderer.wrapPart(slim, humanoidArm);
        arm.loadPose(source.storePose());
        arm.visible = source.visible;
        // The overlay coordinates come from the render state, so the wrap takes the same hurt tint
        // as the body.
        collector.submitModelPart(arm, pose, WRAP_RENDER_TYPE, packedLight,
                LivingEntityRenderer.getOverlayCoords(state, 0F), null);
    }

    public HandWrapPlayerLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        this(parent, B7Modellbreite.schmal(parent));
    }
}
