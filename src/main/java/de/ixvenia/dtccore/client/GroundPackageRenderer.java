/*
 * Renders every item entity as one package model instead of its real item. extractRenderState
 * resolves a shared display stack, paper carrying an item-model component for the mod's
 * ground_package model, into each entity's state. submit then draws that model resting on the
 * ground and turned to one of four yaws chosen from the entity's UUID. Entities holding an empty
 * stack end up with a cleared item state and draw nothing.
 */
package de.ixvenia.dtccore.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.ixvenia.dtccore.DtcCore;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Zeigt Items am Boden als Paket-Modell statt als den eigentlichen Gegenstand. */
public final class GroundPackageRenderer
	extends EntityRenderer<ItemEntity, GroundPackageRenderer.State> {
	private final ItemModelResolver resolver;
	/**
	 * Built lazily on first use and then reused for every entity this renderer draws, since the
	 * package looks the same whatever the item is.
	 */
	private ItemStack display = ItemStack.EMPTY;

	public GroundPackageRenderer(final EntityRendererProvider.Context context) {
		super(context);
		this.resolver = context.getItemModelResolver();
		this.shadowRadius = 0.22F;
		this.shadowStrength = 0.6F;
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public void extractRenderState(
		final ItemEntity entity,
		final State state,
		final float partialTickTime) {
		super.extractRenderState(entity, state, partialTickTime);
		// Cleared first because the state object is reused; without this, an entity whose stack
		// became empty would keep the previous model.
		state.item.clear();
		if (!entity.getItem().isEmpty()) {
			if (this.display.isEmpty()) {
				this.display = new ItemStack(Items.PAPER);
				this.display.set(DataComponents.ITEM_MODEL, DtcCore.id("ground_package"));
			}
			this.resolver.updateForNonLiving(
				state.item, this.display, ItemDisplayContext.GROUND, entity);
		}
		// The low two bits of the UUID hash pick a yaw of 0, 90, 180 or 270 degrees that stays
		// fixed for the entity. For example, bits 10 give 2 * 90 = 180.
		state.yaw = (entity.getUUID().hashCode() & 0x03) * 90.0F;
	}

	@Override
	public void submit(
		final State state, final PoseStack poseStack,
		final SubmitNodeCollector collector, final CameraRenderState camera) {
		if (state.item.isEmpty()) {
			return;
		}
		poseStack.pushPose();
		// Lifts the model by minus its lowest bound plus 0.01, so its bottom rests just above the
		// entity position. For example, minY -0.25 gives a lift of 0.26.
		poseStack.translate(0.0, -state.item.getModelBoundingBox().minY + 0.01, 0.0);
		poseStack.rotate(Axis.YP.rotationDegrees(state.yaw));
		state.item.submit(
			poseStack, collector, state.lightCoords, OverlayTexture.NO_OVERLAY,
			state.outlineColor);
		poseStack.popPose();
		// Called after popPose, so the base renderer's own submissions use the untransformed pose
		// rather than the lifted, rotated one.
		super.submit(state, poseStack, collector, camera);
	}

	/**
	 * Per-entity render state: the base entity state plus the resolved package model and its fixed
	 * yaw.
	 */
	public static final class State extends EntityRenderState {
		public final ItemStackRenderState item = new ItemStackRenderState();
		public float yaw;
	}
}
