// Stand-in for the loader's IArmPoseTransformer: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.HumanoidArm;

/** Poses one arm of a humanoid model for a mod-added arm pose. */
@FunctionalInterface
public interface IArmPoseTransformer {
    void applyTransform(HumanoidModel<?> model, HumanoidRenderState state, HumanoidArm arm);
}
