/*
 * A third-person player layer that draws the item stored under `KnuckleHandRenderer.SECOND_FIST`
 * in the hand it names, after the parent model has posed that arm.
 */
package de.ixvenia.dtccore.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.calsator.neofab.Bruecke2K;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;

public final class KnucklePlayerLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    public KnucklePlayerLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) { super(parent); }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light,
            AvatarRenderState state, float yRot, float xRot) {
        KnuckleHandRenderer.SecondFist fist = Bruecke2K.renderDataGet(state, KnuckleHandRenderer.SECOND_FIST);
        // Nothing is drawn when the modifier stored null or the resolved item is empty.
        if (fist == null || fist.item().isEmpty()) return;
        poseStack.pushPose();
        getParentModel().translateToHand(state, fist.arm(), poseStack);
        // These rotations turn the hand frame so the item sits in the grip, and the translation
        // then shifts it 1/16 outward: negative for the left arm, positive for the right.
        poseStack.rotate(Axis.XP.rotationDegrees(-90.0F));
        poseStack.rotate(Axis.YP.rotationDegrees(180.0F));
        poseStack.translate((fist.arm() == HumanoidArm.LEFT ? -1.0F : 1.0F) / 16.0F, 0.125F, -0.625F);
        // Passing the state's outline colour makes the item follow the player's outline.
        fist.item().submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, state.outlineColor);
        poseStack.popPose();
    }
}
