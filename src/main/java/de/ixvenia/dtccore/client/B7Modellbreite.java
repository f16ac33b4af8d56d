package de.ixvenia.dtccore.client;

import java.lang.reflect.Field;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.RenderLayerParent;

/**
 * Erfragt, ob ein Spieler-Modell das schmale ("Alex"/'slim') Arm-Modell trägt.
 */
final class B7Modellbreite {
	/**
	 * Looked up once when the class loads. If the field cannot be opened it stays null, and every
	 * query then answers false.
	 */
	private static final Field SCHMAL = feld();

	private B7Modellbreite() {
	}

	private static Field feld() {
		try {
			var feld = PlayerModel.class.getDeclaredField("slim");
			feld.setAccessible(true);
			return feld;
		} catch (Throwable e) {
			// Ohne zugängliches Feld gilt jedes Modell als breit.
			return null;
		}
	}

	static boolean schmal(RenderLayerParent<?, ?> eltern) {
		if (SCHMAL == null) {
			return false;
		}
		try {
			// Models that are not a PlayerModel also count as wide.
			return eltern.getModel() instanceof PlayerModel modell && SCHMAL.getBoolean(modell);
		} catch (Throwable e) {
			// Fehler beim Lesen führen zum breiten Standardmodell.
			return false;
		}
	}
}
