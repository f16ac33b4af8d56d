/*
 * Decides which dropped item entity the player may pick up and turns harvest-key input into pickup
 * requests to the server. target() only searches while a player and level exist, no screen is open
 * and the window is focused. A shared press latch records whether a press was claimed, and that
 * claim or an aimed item tells other interaction handlers to stand down. The tick hook resets the
 * latch once the player or connection is gone.
 */
package de.ixvenia.dtccore.client;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.neoforge.client.network.ClientPacketDistributor;
import de.ixvenia.dtccore.groundpackage.GroundPackagePressLatch;
import de.ixvenia.dtccore.groundpackage.GroundPackageTargeting;
import de.ixvenia.dtccore.network.GroundPackagePickupPayload;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.world.entity.item.ItemEntity;

public final class GroundPackageControls {
	/**
	 * Single static latch shared by every method here; it holds the current claim across input
	 * events and ticks.
	 */
	private static final GroundPackagePressLatch PRESS = new GroundPackagePressLatch();

	private GroundPackageControls() {}

	static Optional<ItemEntity> target() {
		Minecraft minecraft = Minecraft.getInstance();
		return minecraft.player != null
			&& minecraft.level != null
			&& minecraft.gui.screen() == null
			&& minecraft.isWindowActive()
				? GroundPackageTargeting.find(minecraft.player)
				: Optional.empty();
	}

	public static boolean isAimed() {
		return target().isPresent();
	}

	public static boolean blocksOtherInteraction() {
		return PRESS.claimed() || isAimed();
	}

	public static boolean blocksKeyboardDispatch(final KeyEvent event) {
		// && binds tighter than ||. The result is true if the latch already claimed this keyboard
		// event, or if the event is an active harvest key press while a claim exists or an item is
		// aimed. A null event is only passed to the latch.
		return PRESS.claimedKeyboardInput(event)
			|| event != null && HarvestKeyControls.HARVEST.matches(event)
				&& Bruecke.keyMappingAktiv(HarvestKeyControls.HARVEST)
				&& blocksOtherInteraction();
	}

	static void rememberKeyboardInput(final KeyEvent event, final int actionPayload) {
		PRESS.rememberKeyboardInput(event, actionPayload);
	}

	static boolean input(final int action, final boolean physicallyDown) {
		// Action 1 is a press; only then is a target looked up.
		Optional<ItemEntity> target = action == 1 && physicallyDown
			? target()
			: Optional.empty();
		if (PRESS.input(action, physicallyDown, target.isPresent())) {
			// Without a connection no request is sent, but the latch has still recorded the input.
			// The request carries both the entity's network id and its UUID.
			if (Minecraft.getInstance().getConnection() != null) {
				ItemEntity entity = target.orElseThrow();
				ClientPacketDistributor.sendToServer(
					new GroundPackagePickupPayload(entity.getId(), entity.getUUID()));
			}
		}
		// Reports the claim rather than whether a packet was sent, so the caller can swallow the
		// input for as long as the latch holds it.
		return PRESS.claimed();
	}

	static void tick() {
		Minecraft minecraft = Minecraft.getInstance();
		// Clearing the latch once the player or connection is gone keeps a claim from carrying
		// over into the next session.
		if (minecraft.player == null || minecraft.getConnection() == null) {
			PRESS.reset();
		}
	}
}
