// Stand-in for the loader's IClientItemExtensions: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.client.extensions.common;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Client-side behaviour an item can bring; every method defaults to the game's behaviour. */
public interface IClientItemExtensions {

    /** The arm pose for holding the stack, or null for the game's choice. */
    default HumanoidModel.@Nullable ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
        return null;
    }

    /** Moves the first-person item; returning true replaces the game's own hand transform. */
    default boolean applyForgeHandTransform(PoseStack poseStack, LocalPlayer player, HumanoidArm arm,
            ItemStack stack, float partialTick, float equipProcess, float swingProcess) {
        return false;
    }
}
