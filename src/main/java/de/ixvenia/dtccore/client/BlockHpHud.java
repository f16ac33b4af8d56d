/*
 * Draws the hit points of the block under the crosshair, centred below the screen middle. render
 * bails out if the HUD is disabled in the config or another prompt uses the centre. It then looks
 * up the HP entry from ClientBlockHpState and draws the HP text. If flag bit 29 is clear, it also
 * draws a second line naming the material and damage stage. hpText and showsDetail hold that
 * formatting rule so it can be used without a screen.
 */
package de.ixvenia.dtccore.client;

import de.ixvenia.dtccore.config.ClientConfig;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class BlockHpHud {
	private BlockHpHud() {}

	public static void render(GuiGraphicsExtractor graphics, DeltaTracker ticks) {
		// Keine Anzeige, solange Paketsteuerung oder Tisch-Hinweis die Bildmitte belegen.
		if (!ClientConfig.blockHpHudEnabled()
				|| GroundPackageControls.isAimed()
				|| CarcassHoldHud.showsTablePrompt()) {
			return;
		}
		var minecraft = Minecraft.getInstance();
		if (minecraft.player == null
				|| !(minecraft.hitResult instanceof BlockHitResult looked)
				|| looked.getType() != HitResult.Type.BLOCK) {
			return;
		}
		var entry = ClientBlockHpState.hudEntry(looked.getBlockPos());
		// No entry means no HP data is known for this position, so nothing is drawn.
		if (entry == null) {
			return;
		}
		var font = minecraft.font;
		var text = Component.literal(hpText(entry.currentHp(), entry.maxHp(), entry.flags()));
		int x = graphics.guiWidth() / 2;
		// The HP line sits 24 px below the centre; the detail line goes 11 px further down.
		int y = graphics.guiHeight() / 2 + 24;
		graphics.text(font, text, x - font.width(text) / 2, y, 0xFFFFFFFF, true);
		if (showsDetail(entry.flags())) {
			var detail = Component.translatable("hud.b7_core.block_hp_detail",
					Component.translatable("material.b7_core." + entry.material().name().toLowerCase(Locale.ROOT)),
					Component.translatable("damage_stage.b7_core." + entry.stage().name().toLowerCase(Locale.ROOT)));
			graphics.text(font, detail, x - font.width(detail) / 2, y + 11, 0xFFD0D0D0, true);
		}
	}

	static String hpText(int currentHp, int maxHp, int flags) {
		// Example: hpText(40, 100, 0) gives "40 / 100"; with bit 29 (0x20000000) set in flags it
		// gives just "40".
		return showsDetail(flags) ? currentHp + " / " + maxHp : Integer.toString(currentHp);
	}

	static boolean showsDetail(int flags) {
		return (flags & (1 << 29)) == 0;
	}
}
