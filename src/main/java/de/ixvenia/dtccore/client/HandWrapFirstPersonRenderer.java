/*
 * Draws a hand-wrap overlay on player arms in first person and registers the third-person layer
 * that draws it on player models. Each frame, a render-state modifier turns the held items into a
 * bit mask of wrapped arms and stores it under WRAPPED_ARMS, where HandWrapPlayerLayer reads it.
 * onRenderHand takes over the first-person hand when that hand counts as wrapped: it draws the
 * skin arm and then the wrap, and cancels the event. Both paths get their geometry from wrapPart.
 * wrapPart lazily bakes the layer definitions that registerLayers must have registered first, then
 * caches them.
 */
package de.ixvenia.dtccore.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.Bruecke2K;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.client.event.EntityRenderersEvent;
import de.calsator.neofab.neoforge.client.event.RenderHandEvent;
import de.calsator.neofab.neoforge.client.renderstate.AvatarRenderStateModifier;
import de.calsator.neofab.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.registry.ModItems;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Renders hand wraps on the first-person arms and adds the matching layer to player renderers. */
public final class HandWrapFirstPersonRenderer {
    /**
     * The value holds bit 1 for the right arm and bit 2 for the left, and is null rather than 0
     * when no arm is wrapped, so readers can skip on a null check alone.
     */
    static final ContextKey<Integer> WRAPPED_ARMS = new ContextKey<>(DtcCore.id("hand_wraps_arms"));
    private static final int RIGHT_ARM_MASK = 1;
    private static final int LEFT_ARM_MASK = 2;
    private static final ModelLayerLocation WIDE_LAYER = new ModelLayerLocation(
            DtcCore.id("hand_wraps_first_person"), "wide");
    private static final ModelLayerLocation SLIM_LAYER = new ModelLayerLocation(
            DtcCore.id("hand_wraps_first_person"), "slim");
    private static final Identifier WRAP_TEXTURE = DtcCore.id("textures/entity/hand_wraps_overlay.png");
    /**
     * Baked roots are cached per model type and shared by the first-person path and the player
     * layer, so every user sets the part's pose and visibility before drawing it.
     */
    private static ModelPart wideRoot;
    private static ModelPart slimRoot;

    private HandWrapFirstPersonRenderer() {
    }

    /**
     * The layer and state-modifier listeners go on the bus passed in, while the hand-render
     * listener goes on the game event bus.
     */
    public static void register(IEventBus bus) {
        Bruecke.addListener(bus, HandWrapFirstPersonRenderer::addPlayerLayers,
                EntityRenderersEvent.AddLayers.class);
        Bruecke.addListener(bus, HandWrapFirstPersonRenderer::registerStateModifier,
                RegisterRenderStateModifiersEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, HandWrapFirstPersonRenderer::onRenderHand,
                RenderHandEvent.class);
    }

    /**
     * Adds one wrap layer per skin model type the event reports and skips types without a player
     * renderer, so slim renderers get the narrower mesh.
     */
    private static void addPlayerLayers(EntityRenderersEvent.AddLayers layers) {
        for (PlayerModelType type : layers.getSkins()) {
            AvatarRenderer renderer = layers.getPlayerRenderer(type);
            if (renderer != null) addLayer(renderer, type == PlayerModelType.SLIM);
        }
    }

    @SuppressWarnings("unchecked")
    private static void addLayer(AvatarRenderer renderer, boolean slim) {
        renderer.addLayer(new HandWrapPlayerLayer(renderer, slim));
    }

    private static void registerStateModifier(RegisterRenderStateModifiersEvent event) {
        event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            @Override
            public <T extends Avatar & ClientAvatarEntity> void accept(
                    T avatar, AvatarRenderState state) {
                // Each wrap stack sets the bit of the arm holding it; for a right-handed avatar,
                // wraps in the main hand give 1 and wraps in both hands give 3.
                int mask = 0;
                if (avatar.getMainHandItem().is(ModItems.HAND_WRAPS.get()))
                    mask |= armMask(avatar.getMainArm());
                if (avatar.getOffhandItem().is(ModItems.HAND_WRAPS.get()))
                    mask |= armMask(avatar.getMainArm().getOpposite());
                // When the visual second fist is permitted and one hand is empty while the other
                // holds wraps, the empty arm is marked too, so both fists show wrapped; a
                // right-handed avatar with only main-hand wraps then gets 3.
                boolean visualSecondFist = ClientActionPoses.permitsVisualSecondFist(avatar);
                if (visualSecondFist && avatar.getOffhandItem().isEmpty()
                        && avatar.getMainHandItem().is(ModItems.HAND_WRAPS.get())) {
                    mask |= armMask(avatar.getMainArm().getOpposite());
                }
                if (visualSecondFist && avatar.getMainHandItem().isEmpty()
                        && avatar.getOffhandItem().is(ModItems.HAND_WRAPS.get())) {
                    mask |= armMask(avatar.getMainArm());
                }
                Bruecke2K.renderDataSet(state, WRAPPED_ARMS, mask == 0 ? null : mask);
            }
        });
    }

    /**
     * A null mask means unwrapped; for example, mask 3 & 2 is nonzero, so the left arm is wrapped.
     */
    static boolean isWrapped(Integer mask, HumanoidArm arm) {
        return mask != null && (mask & armMask(arm)) != 0;
    }

    private static int armMask(HumanoidArm arm) {
        return arm == HumanoidArm.RIGHT ? RIGHT_ARM_MASK : LEFT_ARM_MASK;
    }

    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions definitions) {
        definitions.registerLayerDefinition(WIDE_LAYER, () -> createLayer(false));
        definitions.registerLayerDefinition(SLIM_LAYER, () -> createLayer(true));
    }

    /**
     * Builds four stacked bands per arm at rising y, each with its own width tweak and inflation,
     * plus a small knot box, on a 32x32 texture. Slim arms are 3 wide from x -2, wide arms 4 from
     * -3; for a wide right arm the first band spans x -2.96 with width 3.96. The left part mirrors
     * the UVs and starts near -1, so its knot sits at width - 1.2 on the opposite side. The
     * offsets (-5, 2, 0) and (5, 2, 0) are the part origins that loadPose overwrites in the player
     * layer.
     */
    private static LayerDefinition createLayer(boolean slim) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        float width = slim ? 3 : 4;
        float left = slim ? -2 : -3;
        root.addOrReplaceChild("right_wrap", CubeListBuilder.create().texOffs(0, 0)
                        .addBox(left + .04F, 3.8F, -2, width - .04F, 1.7F, 4,
                                new CubeDeformation(.24F))
                        .texOffs(0, 7).addBox(left - .1F, 5.38F, -2, width + .1F, 1.72F, 4,
                                new CubeDeformation(.31F))
                        .texOffs(0, 14).addBox(left + .08F, 6.98F, -2, width - .08F, 1.68F, 4,
                                new CubeDeformation(.21F))
                        .texOffs(0, 21).addBox(left - .04F, 8.53F, -2, width + .04F, 1.47F, 4,
                                new CubeDeformation(.28F))
                        .texOffs(20, 0).addBox(left - .3F, 7.15F, -2.22F, .5F, 1.7F, 1.75F,
                                new CubeDeformation(.05F)),
                PartPose.offset(-5, 2, 0));
        root.addOrReplaceChild("left_wrap", CubeListBuilder.create().mirror().texOffs(0, 0)
                        .addBox(-1, 3.8F, -2, width - .04F, 1.7F, 4, new CubeDeformation(.24F))
                        .texOffs(0, 7).addBox(-1.1F, 5.38F, -2, width + .1F, 1.72F, 4,
                                new CubeDeformation(.31F))
                        .texOffs(0, 14).addBox(-.92F, 6.98F, -2, width - .08F, 1.68F, 4,
                                new CubeDeformation(.21F))
                        .texOffs(0, 21).addBox(-1.04F, 8.53F, -2, width + .04F, 1.47F, 4,
                                new CubeDeformation(.28F))
                        .texOffs(20, 0).addBox(width - 1.2F, 7.15F, -2.22F, .5F, 1.7F, 1.75F,
                                new CubeDeformation(.05F)),
                PartPose.offset(5, 2, 0));
        return LayerDefinition.create(mesh, 32, 32);
    }

    /**
     * A hand counts as wrapped if it holds wraps, or if it is empty, the second fist is permitted
     * and the other hand holds wraps. Unwrapped hands return early and keep the normal rendering.
     */
    private static void onRenderHand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        AbstractClientPlayer player = minecraft.player;
        boolean wrapped = event.getItemStack().is(ModItems.HAND_WRAPS.get());
        if (!wrapped && event.getItemStack().isEmpty() && player != null
                && ClientActionPoses.permitsVisualSecondFist(player)) {
            ItemStack other = event.getHand() == InteractionHand.MAIN_HAND
                    ? player.getOffhandItem()
                    : player.getMainHandItem();
            wrapped = other.is(ModItems.HAND_WRAPS.get());
        }
        if (!wrapped) return;
        // A wrapped hand with no player or an invisible player is cancelled with nothing drawn, so
        // no bare arm appears in its place.
        if (player == null || player.isInvisible()) {
            event.setCanceled(true);
            return;
        }
        // The main hand maps to the player's main arm and the off hand to the opposite arm, which
        // decides both the transform side and the wrap child.
        HumanoidArm arm = event.getHand() == InteractionHand.MAIN_HAND
                ? player.getMainArm() : player.getMainArm().getOpposite();
        PoseStack pose = event.getPoseStack();
        // The push is matched by the pop in finally, which keeps the pose stack balanced even if a
        // render call throws.
        pose.pushPose();
        applyOriginalHandTransform(pose, arm, event.getEquipProgress(),
                ClientBrawlingAttackController.visualProgress(event.getHand(),
                        event.getSwingProgress(), event.getPartialTick()));
        AvatarRenderer renderer = (AvatarRenderer) minecraft.getEntityRenderDispatcher()
                .getRenderer(player);
        Identifier skin = player.getSkin().body().texturePath();
        try {
            if (arm == HumanoidArm.RIGHT) {
                renderer.renderRightHand(pose, event.getSubmitNodeCollector(),
                        event.getPackedLight(), skin, player.isModelPartShown(
                                PlayerModelPart.RIGHT_SLEEVE));
            } else {
                renderer.renderLeftHand(pose, event.getSubmitNodeCollector(),
                        event.getPackedLight(), skin, player.isModelPartShown(
                                PlayerModelPart.LEFT_SLEEVE));
            }
            // resetPose clears any arm pose the third-person layer loaded into this shared part,
            // and the ±0.1 rad z tilt leans the wrap toward the arm's side.
            ModelPart wrap = wrapPart(player.getSkin().model() == PlayerModelType.SLIM, arm);
            wrap.resetPose();
            wrap.visible = true;
            wrap.zRot = arm == HumanoidArm.RIGHT ? .1F : -.1F;
            event.getSubmitNodeCollector().submitModelPart(wrap, pose,
                    RenderTypes.entityCutout(WRAP_TEXTURE), event.getPackedLight(),
                    OverlayTexture.NO_OVERLAY, null);
        } finally {
            pose.popPose();
        }
        // Cancelling after drawing stops the normal hand rendering from drawing a second arm over
        // this one.
        event.setCanceled(true);
    }

    /**
     * side is 1 for the right arm and -1 for the left and flips every x offset and rotation sign,
     * so the left arm mirrors the right. equipProgress lowers the arm: 0 gives y -0.6, 1 gives
     * -1.2. BrawlingHandTransform receives the base offsets before the fixed translate-rotate
     * chain, whose order matters because each rotation turns around the origin left by the step
     * before it.
     */
    private static void applyOriginalHandTransform(PoseStack pose, HumanoidArm arm,
            float equipProgress, float attackProgress) {
        float side = arm == HumanoidArm.RIGHT ? 1 : -1;
        float x = side * .64000005F, y = -.6F - equipProgress * .6F, z = -.71999997F;
        BrawlingHandTransform.apply(pose, BrawlingAnimationMath.firstPerson(side, attackProgress),
                x, y, z);
        pose.translate(x, y, z);
        pose.rotate(Axis.YP.rotationDegrees(side * 45));
        pose.translate(side * -1, 3.6F, 3.5F);
        pose.rotate(Axis.ZP.rotationDegrees(side * 120));
        pose.rotate(Axis.XP.rotationDegrees(200));
        pose.rotate(Axis.YP.rotationDegrees(side * -135));
        pose.translate(side * 5.6F, 0, 0);
    }

    /**
     * The first call per model type bakes and caches that layer, so it needs the definitions from
     * registerLayers; it returns the right or left child by name.
     */
    static ModelPart wrapPart(boolean slim, HumanoidArm arm) {
        ModelPart root = slim ? slimRoot : wideRoot;
        if (root == null) {
            root = Minecraft.getInstance().getEntityModels().bakeLayer(
                    slim ? SLIM_LAYER : WIDE_LAYER);
            if (slim) slimRoot = root;
            else wideRoot = root;
        }
        return root.getChild(arm == HumanoidArm.RIGHT ? "right_wrap" : "left_wrap");
    }
}
