// Stand-in for the game's HumanoidRenderState: plain, only what b7_core calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;

import org.jspecify.annotations.Nullable;

/** Adds the main arm, how each arm is held and the running attack swing. */
public class HumanoidRenderState extends LivingEntityRenderState {
    public HumanoidArm mainArm = HumanoidArm.RIGHT;
    public HumanoidModel.ArmPose rightArmPose = HumanoidModel.ArmPose.EMPTY;
    public HumanoidModel.ArmPose leftArmPose = HumanoidModel.ArmPose.EMPTY;
    /** Progress of the attack swing, 0 to 1. */
    public float swingAnimation;
    /** The swing in progress, or null. */
    public @Nullable Swing currentSwing;

    /** A swing made with one hand. */
    public record Swing(InteractionHand hand) {
    }
}
