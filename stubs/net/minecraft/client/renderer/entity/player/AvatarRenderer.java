// Stand-in for the game's AvatarRenderer: plain, only what b7_core calls.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import de.calsator.neofab.neoforge.client.extensions.common.IClientItemExtensions;
import de.calsator.neofab.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import de.calsator.neofab.neoforge.client.renderstate.AvatarRenderStateModifier;
import de.calsator.neofab.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Draws players and other avatars with the wide or slim player model. After extracting its own
 * state it runs the render state modifiers registered with the loader.
 */
public class AvatarRenderer<A extends Avatar & ClientAvatarEntity>
        extends LivingEntityRenderer<A, AvatarRenderState, PlayerModel> {

    public AvatarRenderer(EntityRendererProvider.Context context, boolean slim) {
        // The mesh is built here directly, whereas the game bakes the wide or slim player layer
        // through the context's model set.
        super(context, new PlayerModel(LayerDefinition.create(
                PlayerModel.createMesh(new CubeDeformation(0.0F), slim), 64, 64).bakeRoot(), slim), 0.5F);
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        return state.skin.body().texturePath();
    }

    @Override
    public void extractRenderState(A avatar, AvatarRenderState state, float partialTick) {
        super.extractRenderState(avatar, state, partialTick);
        state.skin = avatar.getSkin();
        state.mainArm = avatar.getMainArm();
        boolean rightIsMain = state.mainArm == HumanoidArm.RIGHT;
        state.rightArmPose = armPose(avatar, rightIsMain ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
        state.leftArmPose = armPose(avatar, rightIsMain ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        for (AvatarRenderStateModifier modifier : RegisterRenderStateModifiersEvent.avatarModifiers()) {
            modifier.accept(avatar, state);
        }
    }

    public void renderRightHand(PoseStack poseStack, SubmitNodeCollector collector, int light, Identifier skin,
            boolean sleeveVisible) {
        renderHand(poseStack, collector, light, skin, model.rightArm, model.rightSleeve, sleeveVisible);
    }

    public void renderLeftHand(PoseStack poseStack, SubmitNodeCollector collector, int light, Identifier skin,
            boolean sleeveVisible) {
        renderHand(poseStack, collector, light, skin, model.leftArm, model.leftSleeve, sleeveVisible);
    }

    /** The first-person arm: the arm part in its baked pose, its sleeve shown as asked. */
    private void renderHand(PoseStack poseStack, SubmitNodeCollector collector, int light, Identifier skin,
            ModelPart arm, ModelPart sleeve, boolean sleeveVisible) {
        arm.resetPose();
        arm.visible = true;
        sleeve.resetPose();
        sleeve.visible = sleeveVisible;
        collector.submitModelPart(arm, poseStack, RenderTypes.entityTranslucent(skin), light,
                OverlayTexture.NO_OVERLAY, null);
    }

    /** The pose for what the hand holds: the item's client extension decides, else ITEM. */
    private static HumanoidModel.ArmPose armPose(LivingEntity entity, InteractionHand hand) {
        ItemStack stack = entity.getItemInHand(hand);
        if (stack.isEmpty()) {
            return HumanoidModel.ArmPose.EMPTY;
        }
        IClientItemExtensions extensions = RegisterClientExtensionsEvent.itemExtensions(stack.getItem());
        HumanoidModel.ArmPose pose = extensions == null ? null : extensions.getArmPose(entity, hand, stack);
        // Any other held item gives ITEM here; the game also picks poses from the item's use
        // animation, such as drawing a bow or blocking with a shield.
        return pose != null ? pose : HumanoidModel.ArmPose.ITEM;
    }
}
