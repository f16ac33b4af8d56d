/*
 * Renders iron and netherite knuckles as a second fist. For third person, a render-state modifier
 * decides whether each avatar shows a second fist and stores the arm and the resolved item under
 * `SECOND_FIST`, which `KnucklePlayerLayer` later reads. For first person, `onRenderHand` takes
 * over hand rendering for knuckles, also drawing knuckles held in the other hand on an empty hand,
 * and cancels the default hand rendering. `register` attaches the layer and the modifier on the
 * mod bus and the hand hook on the game bus.
 */
package de.ixvenia.dtccore.client;

import com.mojang.blaze3d.vertex.PoseStack;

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

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class KnuckleHandRenderer {
    /**
     * This key is shared with `KnucklePlayerLayer`, and a null value means no second fist.
     */
    static final ContextKey<SecondFist> SECOND_FIST = new ContextKey<>(DtcCore.id("knuckle_second_fist"));

    record SecondFist(HumanoidArm arm, ItemStackRenderState item) {}

    private KnuckleHandRenderer() {}

    public static void register(IEventBus modBus) {
        Bruecke.addListener(modBus, KnuckleHandRenderer::addPlayerLayers, EntityRenderersEvent.AddLayers.class);
        Bruecke.addListener(modBus, KnuckleHandRenderer::registerStateModifier, RegisterRenderStateModifiersEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, KnuckleHandRenderer::onRenderHand, RenderHandEvent.class);
    }

    private static void addPlayerLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerModelType skin : event.getSkins()) {
            // Only player renderers that are `AvatarRenderer`s receive the layer.
            if (event.getPlayerRenderer(skin) instanceof AvatarRenderer<?> renderer) addLayer(renderer);
        }
    }

    /**
     * The raw type lets the wildcard renderer pass as the layer's parent.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void addLayer(AvatarRenderer renderer) { renderer.addLayer(new KnucklePlayerLayer(renderer)); }

    private static void registerStateModifier(RegisterRenderStateModifiersEvent event) {
        event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            @Override
            public <T extends Avatar & ClientAvatarEntity> void accept(T avatar, AvatarRenderState state) {
                ItemStack main = avatar.getMainHandItem();
                ItemStack off = avatar.getOffhandItem();
                Optional<HumanoidArm> arm = secondFistArm(avatar.getMainArm(), knuckles(main),
                        knuckles(off), main.isEmpty(), off.isEmpty(), ClientActionPoses.permitsVisualSecondFist(avatar));
                // Null is written explicitly rather than leaving the slot untouched, so the layer
                // sees no second fist for this state.
                if (arm.isEmpty()) { Bruecke2K.renderDataSet(state, SECOND_FIST, null); return; }
                // The fist arm is the main arm only when the off hand holds the knuckles, so that
                // stack is shown; for example, with a right main arm and knuckles in the main
                // hand, the fist is on the left and the main stack is shown.
                ItemStack shown = arm.get() == avatar.getMainArm() ? off : main;
                ItemStackRenderState item = new ItemStackRenderState();
                Minecraft.getInstance().getItemModelResolver().updateForLiving(item, shown,
                        arm.get() == HumanoidArm.RIGHT
                                ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                                : ItemDisplayContext.THIRD_PERSON_LEFT_HAND, avatar);
                Bruecke2K.renderDataSet(state, SECOND_FIST, new SecondFist(arm.get(), item));
            }
        });
    }

    static boolean knuckles(ItemStack stack) {
        return stack.is(ModItems.IRON_KNUCKLES.get()) || stack.is(ModItems.NETHERITE_KNUCKLES.get());
    }

    /**
     * Mirrors knuckles onto the opposite hand only when that hand is empty. Knuckles in both
     * hands, or knuckles next to any other item, give empty, and a refused permission also gives
     * empty.
     */
    static Optional<HumanoidArm> secondFistArm(HumanoidArm mainArm, boolean mainKnuckles,
            boolean offKnuckles, boolean mainEmpty, boolean offEmpty, boolean permitted) {
        if (!permitted) return Optional.empty();
        if (mainKnuckles && offEmpty) return Optional.of(mainArm.getOpposite());
        if (offKnuckles && mainEmpty) return Optional.of(mainArm);
        return Optional.empty();
    }

    private static void onRenderHand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        AbstractClientPlayer player = minecraft.player;
        ItemStack shown = event.getItemStack();
        // A non-knuckle stack is used only when this hand is empty, a player exists and the pose
        // allows it; in that case the other hand's knuckles are borrowed.
        if (!knuckles(shown)) {
            if (!shown.isEmpty() || player == null || !ClientActionPoses.permitsVisualSecondFist(player)) return;
            shown = event.getHand() == InteractionHand.MAIN_HAND ? player.getOffhandItem() : player.getMainHandItem();
            if (!knuckles(shown)) return;
        }
        // This check is still needed on the path where the event stack itself was knuckles.
        if (player == null) return;
        // The main hand maps to the main arm, and the off hand maps to the opposite arm.
        HumanoidArm arm = event.getHand() == InteractionHand.MAIN_HAND
                ? player.getMainArm() : player.getMainArm().getOpposite();
        ItemDisplayContext context = arm == HumanoidArm.RIGHT
                ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        // `finally` balances the push even if resolving or submitting the item throws.
        try {
            applyHeldItemTransform(poseStack, arm, event.getEquipProgress(),
                    ClientBrawlingAttackController.visualProgress(event.getHand(),
                    event.getSwingProgress(), event.getPartialTick()));
            ItemStackRenderState item = new ItemStackRenderState();
            // The last argument differs between the two hand contexts because the context ordinal
            // is added to the player id.
            minecraft.getItemModelResolver().updateForTopItem(item, shown, context,
                    player.level(), player, player.getId() + context.ordinal());
            item.submit(poseStack, event.getSubmitNodeCollector(), event.getPackedLight(),
                    OverlayTexture.NO_OVERLAY, 0);
        } finally {
            poseStack.popPose();
        }
        // Cancelling stops the default hand and item from being drawn as well.
        event.setCanceled(true);
    }

    private static void applyHeldItemTransform(PoseStack poseStack, HumanoidArm arm,
            float equipProgress, float swingProgress) {
        float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        // Equip progress lowers the grip by 0.6 per unit, so at progress 1 the y offset is -1.12.
        float gripX = side * 0.44F, gripY = -0.52F - equipProgress * 0.6F, gripZ = -0.72F;
        // The brawling transform is applied before the grip translation and receives the same grip
        // point; swapping the order would move the pivot.
        BrawlingHandTransform.apply(poseStack,
                BrawlingAnimationMath.firstPerson(side, swingProgress), gripX, gripY, gripZ);
        poseStack.translate(gripX, gripY, gripZ);
    }
}
