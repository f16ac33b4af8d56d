/*
 * Keeps one dynamic blood texture per player UUID. texture() records the level, creates and
 * registers the texture on first use, draws a new seed when a player goes from clean to bloody,
 * regenerates and uploads pixels when the level or slim flag changes, and returns the texture id.
 * The two maps share player keys, and evictOldest clears both past 32 entries. A RuntimeException
 * sets failed, after which every call returns null.
 */
package de.ixvenia.dtccore.client;

import com.mojang.logging.LogUtils;

import de.ixvenia.dtccore.DtcCore;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;

/**
 * Hält je Spieler eine dynamische Textur mit dessen Blutmuster; die am längsten ungenutzten
 * Einträge werden oberhalb von {@link #MAX_ENTRIES} freigegeben.
 */
final class BloodPatternTextures {
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final int MAX_ENTRIES = 32;
	/**
	 * Levels are recorded even for clean calls, so a later positive level can be recognised as a
	 * transition.
	 */
	private static final Map<UUID, Integer> LAST_LEVEL = new HashMap<>();
	/**
	 * Access-ordered: get and put move an entry to the end, so iteration starts at the least
	 * recently used player.
	 */
	private static final Map<UUID, Entry> ENTRIES = new LinkedHashMap<>(16, 0.75F, true);
	private static final SplittableRandom SEEDS = new SplittableRandom();
	private static boolean failed;

	private BloodPatternTextures() {
	}

	static Identifier texture(UUID player, int level, boolean slim) {
		// Stored before the early return, so a drop to 0 is remembered and the next bloody call
		// reseeds.
		var last = LAST_LEVEL.put(player, level);
		if (level <= 0 || failed) {
			return null;
		}
		try {
			var entry = ENTRIES.get(player);
			// Beim Übergang von sauber zu blutig wird ein neues Muster gewürfelt.
			boolean bloodyTransition = last == null || last <= 0;
			if (entry == null) {
				var id = DtcCore.id("dynamic/blood/" + player);
				var image = new DynamicTexture(() -> "b7_core blood " + player,
						BloodPatternGenerator.SIZE, BloodPatternGenerator.SIZE, true);
				Minecraft.getInstance().getTextureManager().register(id, image);
				entry = new Entry(id, image);
				ENTRIES.put(player, entry);
				evictOldest();
			}
			// A new entry starts at level -1, so it gets a seed here too.
			if (bloodyTransition || entry.level < 0) {
				entry.seed = SEEDS.nextLong();
				// -1 never equals a positive level, so the redraw below is guaranteed.
				entry.level = -1; // Erzwingt das Neuzeichnen mit dem neuen Seed.
			}
			// An unchanged level and arm width reuse the uploaded pixels without regenerating
			// them.
			if (entry.level != level || entry.slim != slim) {
				int[] pixels = BloodPatternGenerator.generate(entry.seed, level, slim);
				var image = entry.texture.getPixels();
				for (int y = 0; y < BloodPatternGenerator.SIZE; y++) {
					for (int x = 0; x < BloodPatternGenerator.SIZE; x++) {
						image.setPixel(x, y, pixels[y * BloodPatternGenerator.SIZE + x]);
					}
				}
				// Uploaded once after every pixel is written, not per pixel.
				entry.texture.upload();
				entry.level = level;
				entry.slim = slim;
			}
			return entry.id;
		} catch (RuntimeException e) {
			// Once set, later calls return null before touching any texture.
			failed = true;
			LOGGER.warn("DTC dynamic blood textures disabled; using the static overlay", e);
			return null;
		}
	}

	private static void evictOldest() {
		var iterator = ENTRIES.entrySet().iterator();
		// A put adds at most one entry, so at most the single oldest is removed, never the entry
		// just inserted.
		while (ENTRIES.size() > MAX_ENTRIES && iterator.hasNext()) {
			var entry = iterator.next();
			Minecraft.getInstance().getTextureManager().release(entry.getValue().id);
			// The level is dropped too, so a returning player counts as a fresh transition and
			// gets a new seed.
			LAST_LEVEL.remove(entry.getKey());
			iterator.remove();
		}
	}

	private static final class Entry {
		final Identifier id;
		final DynamicTexture texture;
		long seed;
		/**
		 * -1 marks a texture that has never been drawn.
		 */
		int level = -1;
		boolean slim;

		Entry(Identifier id, DynamicTexture texture) {
			this.id = id;
			this.texture = texture;
		}
	}
}
