// Stand-in for the game's HumanoidMobRenderer: plain, only what b7_core calls.
package net.minecraft.client.renderer.entity;

import de.calsator.neofab.neoforge.client.extensions.common.IClientItemExtensions;
import de.calsator.neofab.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

/** Draws a humanoid mob; each arm is posed for what its hand holds. */
public abstract class HumanoidMobRenderer<T extends Mob, S extends HumanoidRenderState, M extends HumanoidModel<S>>
        extends LivingEntityRenderer<T, S, M> {

    public HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context, model, shadowRadius);
    }

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        // Only the main arm and both arm poses are set here; the game's humanoid renderer extracts
        // more, such as held items and crouching.
        super.extractRenderState(entity, state, partialTick);
        state.mainArm = entity.getMainArm();
        boolean rightIsMain = state.mainArm == HumanoidArm.RIGHT;
        state.rightArmPose = armPose(entity, rightIsMain ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
        state.leftArmPose = armPose(entity, rightIsMain ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
    }

    /** The pose for what the hand holds: the item's client extension decides, else ITEM. */
    private static HumanoidModel.ArmPose armPose(LivingEntity entity, InteractionHand hand) {
        ItemStack stack = entity.getItemInHand(hand);
        if (stack.isEmpty()) {
            return HumanoidModel.ArmPose.EMPTY;
        }
        IClientItemExtensions extensions = RegisterClientExtensionsEvent.itemExtensions(stack.getItem());
        HumanoidModel.ArmPose pose = extensions == null ? null : extensions.getArmPose(entity, hand, stack);
        return pose != null ? pose : HumanoidModel.ArmPose.ITEM;
    }
}
