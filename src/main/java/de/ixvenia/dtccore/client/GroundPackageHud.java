/*
 * Draws a centered text block below the crosshair that describes the dropped item the player is
 * aiming at. The block has a wrapped header with name and count, an optional line with tier
 * quality and condition, and a line naming the harvest key used for pickup. Nothing is drawn while
 * the HUD is hidden, a screen is open, nothing is targeted or the stack is empty.
 */
package de.ixvenia.dtccore.client;

import de.calsator.neofab.Bruecke2;
import de.ixvenia.dtccore.registry.ModDataComponents;
import de.ixvenia.dtccore.tier.ToolTier;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

public final class GroundPackageHud {
	private GroundPackageHud() {}

	public static void render(final GuiGraphicsExtractor graphics, final DeltaTracker delta) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.gui.hud.isHidden() || minecraft.gui.screen() != null) {
			return;
		}
		Optional<ItemEntity> target = GroundPackageControls.target();
		if (target.isEmpty()) {
			return;
		}
		ItemStack stack = target.get().getItem();
		if (stack.isEmpty()) {
			return;
		}

		int centerX = graphics.guiWidth() / 2;
		// Leaves a 12-pixel margin on each side but never wraps narrower than 40. For example, a
		// GUI width of 320 gives 296.
		int maxWidth = Math.max(40, graphics.guiWidth() - 24);
		// Text starts 20 pixels below the screen center, and each drawn line moves down by 10.
		int y = graphics.guiHeight() / 2 + 20;

		Component header = Component.translatable(
			"hud.b7_core.ground_package.contents", stack.getHoverName(), stack.getCount());
		for (FormattedCharSequence line : minecraft.font.split(header, maxWidth)) {
			graphics.text(minecraft.font, line,
				centerX - minecraft.font.width(line) / 2, y, -1, true);
			y += 10;
		}
		MutableComponent detail = Component.empty();
		// A missing tier component reads as 0. Only tiers 1 to 6 are shown, colored by their
		// ToolTier.
		int tierNumber = Bruecke2.dc_getOrDefault(stack, ModDataComponents.TOOL_TIER, 0);
		if (tierNumber >= 1 && tierNumber <= 6) {
			detail.append(Component.translatable(
				"hud.b7_core.ground_package.quality", tierNumber)
				.withStyle(ToolTier.byNumber(tierNumber).chatColor()));
		}
		if (stack.isDamageableItem() && stack.getMaxDamage() > 0) {
			// The two-space separator is only added when a quality part already precedes the
			// condition.
			if (!detail.getString().isEmpty()) {
				detail.append("  ");
			}
			// Condition is the remaining durability in percent, clamped to 0..100 and computed in
			// long. For example, max 250 and damage 100 gives 150 * 100 / 250 = 60.
			long remaining = Math.min(100L, Math.max(0L,
				(long) stack.getMaxDamage() - stack.getDamageValue()) * 100L
				/ stack.getMaxDamage());
			detail.append(Component.translatable(
				"hud.b7_core.ground_package.condition", remaining)
				.withStyle(ChatFormatting.GRAY));
		}
		if (!detail.getString().isEmpty()) {
			graphics.text(minecraft.font, detail,
				centerX - minecraft.font.width(detail) / 2, y, -1, true);
			y += 10;
		}

		Component action = Component.translatable(
			"hud.b7_core.ground_package.pickup",
			HarvestKeyControls.HARVEST.getTranslatedKeyMessage());
		// Unlike the lines above, which use -1 (opaque white), the pickup hint is drawn in its own
		// fixed color.
		graphics.text(minecraft.font, action,
			centerX - minecraft.font.width(action) / 2, y, 0xFFFFE4AA, true);
	}
}
