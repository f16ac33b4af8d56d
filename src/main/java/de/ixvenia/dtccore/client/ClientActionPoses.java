/*
 * Poses player arms and first-person held items while a harvesting action runs or brawling weapons
 * are held. A render-state modifier reads each avatar's active-action attachment and overrides its
 * arm poses, or sets a brawling pose on the free arm. Item extensions for the skinning knife and
 * repair hammer offset the held item by the action from ClientSkinningState. They use
 * HarvestMotion curves driven by the tick age. Brawling items get a fixed first-person placement
 * plus a swing-dependent offset from BrawlingAnimationMath. All these item transforms write into
 * one shared quaternion, and register must be called on the mod bus for either listener to fire.
 */
package de.ixvenia.dtccore.client;

import com.mojang.blaze3d.vertex.PoseStack;

import de.ixvenia.dtccore.registry.ModAttachments;
import de.ixvenia.dtccore.registry.ModItems;
import de.ixvenia.dtccore.survival.harvesting.HarvestAction;

import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.client.extensions.common.IClientItemExtensions;
import de.calsator.neofab.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import de.calsator.neofab.neoforge.client.renderstate.AvatarRenderStateModifier;
import de.calsator.neofab.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

import org.joml.Quaternionf;

/** Arm poses and first-person item transforms for harvesting actions and brawling weapons. */
public final class ClientActionPoses {
    /**
     * valueOf looks up enum constants by name and throws if none matches, so this class fails to
     * initialise unless these constants exist on ArmPose.
     */
    private static final HumanoidModel.ArmPose SKINNING = HumanoidModel.ArmPose.valueOf("B7_CORE_SKINNING");
    private static final HumanoidModel.ArmPose GUTTING = HumanoidModel.ArmPose.valueOf("B7_CORE_GUTTING");
    private static final HumanoidModel.ArmPose BUTCHERING = HumanoidModel.ArmPose.valueOf("B7_CORE_BUTCHERING");
    private static final HumanoidModel.ArmPose DEBONING = HumanoidModel.ArmPose.valueOf("B7_CORE_DEBONING");
    private static final HumanoidModel.ArmPose WASHING = HumanoidModel.ArmPose.valueOf("B7_CORE_WASHING");
    private static final HumanoidModel.ArmPose BRAWLING = HumanoidModel.ArmPose.valueOf("B7_CORE_BRAWLING");

    /**
     * Scratch rotation reused by every transform. rotationXYZ overwrites it completely each call,
     * so no value carries over between frames.
     */
    private static final Quaternionf FIRST_PERSON_ROTATION = new Quaternionf();

    private static final IClientItemExtensions KNIFE_EXTENSIONS = new IClientItemExtensions() {
        @Override
        public boolean applyForgeHandTransform(PoseStack poseStack, LocalPlayer player, HumanoidArm arm, ItemStack stack,
                                               float partialTick, float yOffset, float swingOffset) {
            // Both paths return false, so the default hand transform still runs, with these
            // offsets applied before it.
            if (!ClientSkinningState.isActive()) {
                return false;
            }
            var action = ClientSkinningState.action();
            // Ticks plus partial tick, so the motion curves advance smoothly between ticks.
            float age = player.tickCount + partialTick;
            // Mirrors the X offset and the Y and Z rotations for a left arm.
            float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
            switch (action) {
                case SKIN -> {
                    // At pull 0 the item sits at (side*0.02, -0.06, -0.12) with pitch -0.28. At
                    // pull 1 it moves to (side*0.07, -0.16, 0.02) with pitch -0.66, drawing the
                    // blade down and forward.
                    float pull = HarvestMotion.skinPull(age);
                    poseStack.translate(side * (0.02F + pull * 0.05F), -0.06F - pull * 0.10F, -0.12F + pull * 0.14F);
                    FIRST_PERSON_ROTATION.rotationXYZ(-0.28F - pull * 0.38F, side * (0.18F - pull * 0.12F), side * 0.10F);
                }
                case GUT, BUTCHER, QUARTER -> {
                    // A larger raise lifts the item and pitches it up. Impact pulls it back down
                    // slightly, giving the strike.
                    var chop = HarvestMotion.chop(age);
                    poseStack.translate(side * 0.04F, -0.10F + chop.raise() * 0.16F - chop.impact() * 0.04F, -0.14F);
                    FIRST_PERSON_ROTATION.rotationXYZ(
                        -0.10F + chop.raise() * 0.95F - chop.impact() * 0.25F,
                        side * 0.10F,
                        side * 0.12F
                    );
                }
                case DEBONE -> {
                    float saw = HarvestMotion.saw(age);
                    poseStack.translate(side * (0.04F + saw * 0.06F), -0.09F, -0.10F);
                    FIRST_PERSON_ROTATION.rotationXYZ(-0.34F, side * (0.12F + saw * 0.32F), side * (0.10F + saw * 0.12F));
                }
                // REPAIR oscillates at 0.72 radians per tick with amplitude 0.22. WASH uses 0.74
                // with a small 0.08 amplitude. NONE holds a still pose with zero agitation.
                case WASH, REPAIR, NONE -> {
                    float agitation = action == HarvestAction.REPAIR
                        ? Mth.sin(age * 0.72F) * 0.22F
                        : action == HarvestAction.WASH ? Mth.sin(age * 0.74F) * 0.08F : 0.0F;
                    poseStack.translate(side * (0.04F + agitation * 0.08F), -0.08F + Math.abs(agitation) * 0.05F, -0.06F);
                    FIRST_PERSON_ROTATION.rotationXYZ(-0.34F + agitation, side * 0.12F, side * (0.08F + agitation * 0.25F));
                }
            }
            poseStack.rotate(FIRST_PERSON_ROTATION);
            return false;
        }
    };

    private static final IClientItemExtensions BRAWLING_EXTENSIONS = new IClientItemExtensions() {
        @Override
        public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
            return BRAWLING;
        }

        @Override
        public boolean applyForgeHandTransform(PoseStack poseStack, LocalPlayer player, HumanoidArm arm, ItemStack stack,
                                               float partialTick, float yOffset, float swingOffset) {
            float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
            // Returns true, so this placement replaces the default hand transform entirely rather
            // than adding to it.
            poseStack.translate(side * 0.56F, -0.52F + yOffset * -0.60F, -0.72F);
            var pose = BrawlingAnimationMath.firstPerson(side, swingOffset);
            poseStack.translate(pose.x(), pose.y(), pose.z());
            FIRST_PERSON_ROTATION.rotationXYZ(-0.20F + pose.pitch(), side * 0.08F + pose.yaw(), side * 0.04F + pose.roll());
            poseStack.rotate(FIRST_PERSON_ROTATION);
            return true;
        }
    };

    private ClientActionPoses() {
    }

    public static void register(IEventBus modBus) {
        modBus.addListener(ClientActionPoses::registerModifiers);
        modBus.addListener(ClientActionPoses::registerItemExtensions);
    }

    private static void registerModifiers(RegisterRenderStateModifiersEvent event) {
        event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            @Override
            public <T extends Avatar & ClientAvatarEntity> void accept(T avatar, AvatarRenderState state) {
                // The attachment stores the action as its ordinal, which byOrdinal turns back into
                // the enum.
                var action = HarvestAction.byOrdinal(avatar.getData(ModAttachments.ACTIVE_ACTION));
                if (action != HarvestAction.NONE) {
                    // Swing is cleared so the arm swing does not play over the action pose.
                    state.swingAnimation = 0.0F;
                    var pose = poseFor(action);
                    // Every action except REPAIR sets both arms. REPAIR poses only the main arm.
                    boolean twoHanded = action != HarvestAction.REPAIR;
                    if (state.mainArm == HumanoidArm.RIGHT) {
                        state.rightArmPose = pose;
                        if (twoHanded) state.leftArmPose = pose;
                    } else {
                        state.leftArmPose = pose;
                        if (twoHanded) state.rightArmPose = pose;
                    }
                } else if (isBrawling(avatar.getMainHandItem()) && avatar.getOffhandItem().isEmpty()) {
                    if (state.mainArm == HumanoidArm.RIGHT) state.leftArmPose = BRAWLING;
                    else state.rightArmPose = BRAWLING;
                } else if (isBrawling(avatar.getOffhandItem()) && avatar.getMainHandItem().isEmpty()) {
                    if (state.mainArm == HumanoidArm.RIGHT) state.rightArmPose = BRAWLING;
                    else state.leftArmPose = BRAWLING;
                }
            }
        });
    }

    private static void registerItemExtensions(RegisterClientExtensionsEvent event) {
        // Only the skinning knife is guarded against an earlier registration. The other items are
        // registered unconditionally.
        if (!event.isItemRegistered(ModItems.SKINNING_KNIFE.get())) {
            event.registerItem(KNIFE_EXTENSIONS, ModItems.SKINNING_KNIFE);
        }
        event.registerItem(KNIFE_EXTENSIONS, ModItems.REPAIR_HAMMER);
        event.registerItem(BRAWLING_EXTENSIONS, ModItems.HAND_WRAPS, ModItems.IRON_KNUCKLES, ModItems.NETHERITE_KNUCKLES);
    }

    private static HumanoidModel.ArmPose poseFor(HarvestAction action) {
        return switch (action) {
            case SKIN -> SKINNING;
            case GUT -> GUTTING;
            // All three share one pose. REPAIR differs only in the one-handed rule in the
            // modifier.
            case BUTCHER, QUARTER, REPAIR -> BUTCHERING;
            case DEBONE -> DEBONING;
            case WASH -> WASHING;
            // The modifier never passes NONE here, but the case keeps the switch exhaustive.
            case NONE -> HumanoidModel.ArmPose.ITEM;
        };
    }

    private static boolean isBrawling(ItemStack stack) {
        return stack.is(ModItems.HAND_WRAPS.get())
            || stack.is(ModItems.IRON_KNUCKLES.get())
            || stack.is(ModItems.NETHERITE_KNUCKLES.get());
    }

    /** True when the avatar has no active harvesting action. */
    static boolean permitsVisualSecondFist(Avatar avatar) {
        // Compares the stored ordinal directly, without converting it back to a HarvestAction.
        return avatar.getData(ModAttachments.ACTIVE_ACTION) == HarvestAction.NONE.ordinal();
    }
}
