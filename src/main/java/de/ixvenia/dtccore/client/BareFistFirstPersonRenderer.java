/*
 * Replaces the first-person hand with a bare fist when both hands are empty. register() hooks
 * onRenderHand onto the NeoForge event bus through Bruecke. For each hand event the handler checks
 * the player's hands and pose, takes the swing progress from the brawling or block-attack
 * controller, builds the fist pose, draws the arm with the player's body skin through the
 * AvatarRenderer, and cancels the event so the default hand is not drawn as well. lightSwingActive
 * reports whether such an empty-handed swing is running.
 */
package de.ixvenia.dtccore.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.fml.ModList;
import de.calsator.neofab.neoforge.client.event.RenderHandEvent;
import de.calsator.neofab.neoforge.common.NeoForge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;

import org.vivecraft.api.client.VRClientAPI;

/**
 * Zeichnet bei leeren Händen den First-Person-Arm als Faust mit der Körperhaut des Spielers.
 */
public final class BareFistFirstPersonRenderer {
	private BareFistFirstPersonRenderer() {
	}

	public static void register() {
		Bruecke.addListener(NeoForge.EVENT_BUS, BareFistFirstPersonRenderer::onRenderHand,
				RenderHandEvent.class);
	}

	private static void onRenderHand(RenderHandEvent event) {
		// Another listener has already cancelled this hand, so nothing is drawn.
		if (event.isCanceled()) {
			return;
		}
		var minecraft = Minecraft.getInstance();
		var spieler = minecraft.player;
		// A held item in either hand, or a pose that forbids the second fist, returns without
		// cancelling, so the normal hand rendering goes ahead.
		if (spieler == null || !spieler.getMainHandItem().isEmpty()
				|| !spieler.getOffhandItem().isEmpty()
				|| !ClientActionPoses.permitsVisualSecondFist(spieler)) {
			return;
		}
		if (spieler.isInvisible()) {
			// Unsichtbare Spieler zeigen keine Hand.
			event.setCanceled(true);
			return;
		}
		var hand = event.getHand();
		// Maps the interaction hand to a body side: for a left-handed player the main hand is the
		// LEFT arm.
		var armseite = hand == InteractionHand.MAIN_HAND
				? spieler.getMainArm()
				: spieler.getMainArm().getOpposite();

		var pose = event.getPoseStack();
		// Pushed here and popped in the finally block, so these transforms cannot leak into later
		// rendering even if drawing throws.
		pose.pushPose();
		try {
			float fortschritt = ClientBrawlingAttackController.visualProgress(
					hand, event.getSwingProgress(), event.getPartialTick());
			// A block swing overrides the brawling progress: the left arm uses the player's swing
			// animation and the right arm stays at 0.
			if (ClientBlockAttackController.hasActiveSwing()) {
				// Während eines Blockschlags schwingt nur der linke Arm.
				fortschritt = armseite == HumanoidArm.LEFT
						? spieler.getSwingAnimation(event.getPartialTick()) : 0F;
			}
			var zweiteHandVr = ModList.get().isLoaded("vivecraft")
					&& VRClientAPI.instance().isVRActive();
			// The guard offset applies only to an empty off hand and only when VR is not active,
			// meaning Vivecraft is either not loaded or not in VR.
			if (hand == InteractionHand.OFF_HAND && event.getItemStack().isEmpty() && !zweiteHandVr) {
				// Ohne VR rückt die leere Zweithand in Ruhedeckung vor den Körper.
				float deckung = idleGuardWeight(fortschritt);
				// Scaled by the guard weight: at weight 1 the left arm moves +0.15 on X and the
				// right arm -0.15, both +0.025 on Y; at weight 0.5 these halve to ±0.075 and
				// 0.0125.
				pose.translate(
						(armseite == HumanoidArm.LEFT ? 0.15F : -0.15F) * deckung,
						0.025F * deckung,
						0F);
			}
			applyFistTransform(pose, armseite, event.getEquipProgress(), fortschritt);
			var dispatcher = minecraft.getEntityRenderDispatcher();
			var spielerDarstellung = (AvatarRenderer) dispatcher.getRenderer(spieler);
			var haut = spieler.getSkin().body().texturePath();
			if (armseite == HumanoidArm.RIGHT) {
				spielerDarstellung.renderRightHand(pose, event.getSubmitNodeCollector(),
						event.getPackedLight(), haut, spieler.isModelPartShown(PlayerModelPart.RIGHT_SLEEVE));
			} else {
				spielerDarstellung.renderLeftHand(pose, event.getSubmitNodeCollector(),
						event.getPackedLight(), haut, spieler.isModelPartShown(PlayerModelPart.LEFT_SLEEVE));
			}
		} finally {
			pose.popPose();
		}
		// Cancelled only after the fist is drawn, so the vanilla hand is suppressed just for hands
		// this code has handled.
		event.setCanceled(true);
	}

	private static void applyFistTransform(
			PoseStack pose, HumanoidArm armseite, float equipProgress, float swingProgress) {
		// The sign mirrors every X offset and Y/Z rotation for the left arm.
		float seite = armseite == HumanoidArm.RIGHT ? 1F : -1F;
		float armX = 0.64000005F * seite;
		// The equip progress lowers the arm: at 0 armY is -0.6, at 1 it is -1.2.
		float armY = -0.6F - equipProgress * 0.6F;
		float armZ = -0.71999997F;
		// The swing transform is applied before the base placement; PoseStack composes in order,
		// so swapping these calls changes where the swing pivots.
		BrawlingHandTransform.apply(pose,
				BrawlingAnimationMath.firstPerson(seite, swingProgress),
				armX, armY, armZ);
		pose.translate(armX, armY, armZ);
		pose.rotate(Axis.YP.rotationDegrees(45F * seite));
		pose.translate(-1F * seite, 3.6F, 3.5F);
		pose.rotate(Axis.ZP.rotationDegrees(120F * seite));
		pose.rotate(Axis.XP.rotationDegrees(200F));
		pose.rotate(Axis.YP.rotationDegrees(-135F * seite));
		pose.translate(5.6F * seite, 0F, 0F);
	}

	/** Ob bei leeren Händen gerade ein Schlag läuft. */
	public static boolean lightSwingActive() {
		// True only with a player, both hands empty, and either a block swing or a punch active.
		var spieler = Minecraft.getInstance().player;
		return spieler != null && spieler.getMainHandItem().isEmpty()
				&& spieler.getOffhandItem().isEmpty()
				&& (ClientBlockAttackController.hasActiveSwing() || ClientBrawlingAttackController.hasActivePunch());
	}

	/** Gewicht der Ruhedeckung: voll vor und nach dem Schlag, dazwischen geglättet ausgeblendet. */
	private static float idleGuardWeight(float swingProgress) {
		// Example: progress 0 gives weight 1; 0.08 gives anlauf 0.5, so the smoothed weight is
		// 0.5; anything from 0.16 to 0.40 gives 0; 0.70 gives lösung 0.5, so 0.5; 1.0 gives 1.
		float anlauf = Math.clamp(1F - swingProgress / 0.16F, 0F, 1F);
		float lösung = Math.clamp((swingProgress - 0.40F) / 0.60F, 0F, 1F);
		float aktiv = Math.max(anlauf, lösung);
		// Smoothstep 3a²−2a³, so the guard eases in and out without a jump at the ends.
		return aktiv * aktiv * (3F - 2F * aktiv);
	}
}
