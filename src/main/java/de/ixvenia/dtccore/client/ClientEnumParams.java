/*
 * Builds EnumProxy arguments that add six arm poses to HumanoidModel.ArmPose, each with two flags
 * and a transformer that sets the arm's rotations every frame. The five harvest poses are driven
 * by state.ageInTicks, through HarvestMotion or a sine, so they loop continuously while the pose
 * is active. The brawling pose instead follows the render state's swing animation through
 * BrawlingAnimationMath.
 */
package de.ixvenia.dtccore.client;

import de.calsator.neofab.fml.common.asm.enumextension.EnumProxy;
import de.calsator.neofab.neoforge.client.IArmPoseTransformer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;

/**
 * Client-side enum extension parameters for the custom arm poses.
 */
public final class ClientEnumParams {
    public static final EnumProxy<HumanoidModel.ArmPose> SKINNING_POSE = pose(
            true,
            true,
            ClientEnumParams::applySkinning
    );

    public static final EnumProxy<HumanoidModel.ArmPose> GUTTING_POSE = pose(
            true,
            true,
            ClientEnumParams::applyGutting
    );

    public static final EnumProxy<HumanoidModel.ArmPose> BUTCHERING_POSE = pose(
            true,
            true,
            ClientEnumParams::applyButchering
    );

    public static final EnumProxy<HumanoidModel.ArmPose> DEBONING_POSE = pose(
            true,
            true,
            ClientEnumParams::applyDeboning
    );

    public static final EnumProxy<HumanoidModel.ArmPose> WASHING_POSE = pose(
            true,
            true,
            ClientEnumParams::applyWashing
    );

    /**
     * The only pose whose two flags are both false.
     */
    public static final EnumProxy<HumanoidModel.ArmPose> BRAWLING_POSE = pose(
            false,
            false,
            ClientEnumParams::applyBrawling
    );

    private ClientEnumParams() {
    }

    /**
     * The array order (two flags, then the transformer) is the order the proxy hands to the enum
     * constructor, so reordering would mismatch it.
     */
    private static EnumProxy<HumanoidModel.ArmPose> pose(
            boolean twoHanded,
            boolean faceMainHandAction,
            IArmPoseTransformer transformer
    ) {
        return new EnumProxy<>(
                HumanoidModel.ArmPose.class,
                new Object[]{twoHanded, faceMainHandAction, transformer}
        );
    }

    /**
     * The main hand follows the skin pull envelope; the off hand holds with a
     * smaller pull.
     */
    private static void applySkinning(HumanoidModel<?> model, HumanoidRenderState state, HumanoidArm arm) {
        ModelPart modelPart = model.getArm(arm);
        // side is -1 for the right arm, mirroring yaw and roll between the arms.
        float side = arm == HumanoidArm.RIGHT ? -1.0F : 1.0F;
        float skinPull = HarvestMotion.skinPull(state.ageInTicks);
        if (arm == state.mainArm) {
            // At pull 0 the main arm sits at xRot -1.4 and yaw side × 0.34; at pull 1 it sits at
            // -0.78 and side × 0.08.
            modelPart.xRot = Mth.lerp(skinPull, -1.4F, -0.78F);
            modelPart.yRot = side * Mth.lerp(skinPull, 0.34F, 0.08F);
            modelPart.zRot = -side * 0.1F;
        } else {
            modelPart.xRot = -1.02F - skinPull * 0.22F;
            modelPart.yRot = side * 0.2F;
            modelPart.zRot = -side * (0.06F + skinPull * 0.08F);
        }
    }

    /**
     * A steady forward reach with a small sine oscillation.
     */
    private static void applyGutting(HumanoidModel<?> model, HumanoidRenderState state, HumanoidArm arm) {
        ModelPart modelPart = model.getArm(arm);
        // At 0.42 rad per tick one cut cycle takes about 15 ticks, and xRot swings between about
        // -1.20 and -0.84.
        float cut = Mth.sin(state.ageInTicks * 0.42F);
        modelPart.xRot = -1.02F - cut * 0.18F;
        modelPart.yRot = arm == HumanoidArm.RIGHT ? -0.34F : 0.34F;
        modelPart.zRot = arm == HumanoidArm.RIGHT
                ? 0.22F + cut * 0.08F
                : -0.22F - cut * 0.08F;
    }

    /**
     * The main arm follows the chop pitch; in a two-handed harvest the off arm
     * braces and only reacts slightly to the impact.
     */
    private static void applyButchering(HumanoidModel<?> model, HumanoidRenderState state, HumanoidArm arm) {
        ModelPart modelPart = model.getArm(arm);
        float side = arm == HumanoidArm.RIGHT ? -1.0F : 1.0F;
        HarvestMotion.Chop chop = HarvestMotion.chop(state.ageInTicks);
        // The off arm braces only when both arms carry the same pose; otherwise it chops like the
        // main arm.
        if (arm != state.mainArm && isTwoHandedHarvest(state)) {
            modelPart.xRot = -0.95F + chop.impact() * 0.1F;
            modelPart.yRot = side * 0.3F;
            modelPart.zRot = -side * 0.08F;
            return;
        }
        modelPart.xRot = chop.pitch();
        modelPart.yRot = side * 0.12F;
        modelPart.zRot = -side * 0.14F;
    }

    /**
     * The main arm moves through short saw strokes while the off arm braces.
     */
    private static void applyDeboning(HumanoidModel<?> model, HumanoidRenderState state, HumanoidArm arm) {
        ModelPart modelPart = model.getArm(arm);
        float side = arm == HumanoidArm.RIGHT ? -1.0F : 1.0F;
        float saw = HarvestMotion.saw(state.ageInTicks);
        if (arm == state.mainArm) {
            // The saw value moves the main arm's yaw three times as much as its pitch.
            modelPart.xRot = -1.1F + saw * 0.1F;
            modelPart.yRot = side * (0.2F + saw * 0.3F);
            modelPart.zRot = -side * 0.12F;
        } else {
            modelPart.xRot = -1.0F - saw * 0.12F;
            modelPart.yRot = side * 0.36F;
            modelPart.zRot = -side * (0.18F - saw * 0.1F);
        }
    }

    private static boolean isTwoHandedHarvest(HumanoidRenderState state) {
        return state.leftArmPose == state.rightArmPose;
    }

    /**
     * A shallow wiping motion centered in front of the body.
     */
    private static void applyWashing(HumanoidModel<?> model, HumanoidRenderState state, HumanoidArm arm) {
        ModelPart modelPart = model.getArm(arm);
        // At 0.74 rad per tick one wiping stroke takes about 8.5 ticks; the yaw offsets are
        // mirrored so both hands move together.
        float stroke = Mth.sin(state.ageInTicks * 0.74F);
        modelPart.xRot = -1.08F + stroke * 0.12F;
        modelPart.yRot = arm == HumanoidArm.RIGHT ? -0.48F + stroke * 0.1F : 0.48F - stroke * 0.1F;
        modelPart.zRot = arm == HumanoidArm.RIGHT ? 0.32F : -0.32F;
    }

    private static void applyBrawling(HumanoidModel<?> model, HumanoidRenderState state, HumanoidArm arm) {
        ModelPart part = model.getArm(arm);
        // Opposite sign from the harvest poses: +1 for the right arm here.
        float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        // The swinging arm is derived from the swing hand: main hand maps to mainArm, off hand to
        // its opposite. The other arm gets swing progress 0.
        boolean swinging = state.currentSwing != null && (state.currentSwing.hand() == InteractionHand.MAIN_HAND
            ? state.mainArm
            : state.mainArm.getOpposite()) == arm;
        var pose = BrawlingAnimationMath.observer(side, swinging ? state.swingAnimation : 0.0F);
        // A quarter of the xRot already on the part is kept before the fixed offset and the swing
        // pitch are added.
        part.xRot = part.xRot * 0.25F - 0.76F + pose.pitch();
        part.yRot = -side * 0.16F + pose.yaw();
        part.zRot = side * 0.08F + pose.roll();
    }
}
