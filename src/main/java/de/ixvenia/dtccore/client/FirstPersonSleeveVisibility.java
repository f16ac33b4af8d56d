/*
 * Shows or hides the sleeve overlay of one arm on a player model: RIGHT selects the right sleeve
 * and any other arm selects the left.
 */
package de.ixvenia.dtccore.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.world.entity.HumanoidArm;

final class FirstPersonSleeveVisibility {
	private FirstPersonSleeveVisibility() {}

	static void set(PlayerModel model, HumanoidArm sourceArm, boolean visible) {
		ModelPart sleeve = sourceArm == HumanoidArm.RIGHT ? model.rightSleeve : model.leftSleeve;
		sleeve.visible = visible;
	}
}
