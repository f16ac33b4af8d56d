/*
 * Classifies an item stack as a butchering tool by testing item tags, and produces a profile that
 * pairs a tool category with a quality. Tag checks run in a fixed priority, first for suitability,
 * then category, then quality. The Profile record scales meat yield by the category factor, the
 * quality and capped freshness. Unsuitable results are always normalized to the NONE/UNSUITABLE
 * pair.
 */
package de.ixvenia.dtccore.survival.harvesting;

import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.data.ToolQuality;

import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ButcheringTools {

	public static final TagKey<Item> TOOLS = tag("butchering_tools");
	public static final TagKey<Item> EXCLUDED = tag("butchering_tools/excluded");

	private static final TagKey<Item> KNIVES = tag("butchering_tools/knives");
	private static final TagKey<Item> AXES = tag("butchering_tools/axes");
	private static final TagKey<Item> SWORDS = tag("butchering_tools/swords");
	private static final TagKey<Item> SHEARS = tag("butchering_tools/shears");
	private static final TagKey<Item> OTHER = tag("butchering_tools/other");
	private static final TagKey<Item> GOOD_MATERIAL = tag("butchering_tools/materials/good");
	private static final TagKey<Item> IMPROVISED_MATERIAL = tag("butchering_tools/materials/improvised");
	/**
	 * Explicit quality tags are tested in this order, best first, and the first match wins; an
	 * item tagged both GOOD and SIMPLE counts as GOOD.
	 */
	private static final ToolQuality[] QUALITY_ORDER = {
			ToolQuality.PROFESSIONAL, ToolQuality.GOOD, ToolQuality.SIMPLE, ToolQuality.IMPROVISED
	};
	private static final Profile UNSUITABLE = new Profile(Category.NONE, ToolQuality.UNSUITABLE);

	private ButcheringTools() {
	}

	public static boolean isSuitable(final ItemStack stack) {
		return forStack(stack).suitable();
	}

	public static Profile forStack(final ItemStack stack) {
		// Empty stacks short-circuit to the shared unsuitable profile without any tag lookups.
		return stack.isEmpty() ? UNSUITABLE : resolve(stack::is);
	}

	/**
	 * Tag membership comes only through the predicate; forStack supplies stack::is.
	 */
	static Profile resolve(final Predicate<TagKey<Item>> tagged) {
		// Membership in the general tool tag is required, and the exclusion tag overrides it.
		if (!tagged.test(TOOLS) || tagged.test(EXCLUDED)) return UNSUITABLE;
		// Category priority is knife, axe, shears, other, sword. An item tagged both swords and
		// other therefore resolves to OTHER, and a tool in no category tag also becomes OTHER.
		final Category category = tagged.test(KNIVES) ? Category.KNIFE
				: tagged.test(AXES) ? Category.AXE
				: tagged.test(SHEARS) ? Category.SHEARS
				: tagged.test(OTHER) ? Category.OTHER
				: tagged.test(SWORDS) ? Category.SWORD : Category.OTHER;
		for (final ToolQuality quality : QUALITY_ORDER) {
			if (tagged.test(quality.itemTag())) return new Profile(category, quality);
		}
		// Used only when no explicit quality tag matched: the good-material tag gives GOOD, the
		// improvised tag gives IMPROVISED, and anything else defaults to SIMPLE.
		final ToolQuality quality = tagged.test(GOOD_MATERIAL) ? ToolQuality.GOOD
				: tagged.test(IMPROVISED_MATERIAL) ? ToolQuality.IMPROVISED : ToolQuality.SIMPLE;
		return new Profile(category, quality);
	}

	private static TagKey<Item> tag(final String path) {
		return TagKey.create(Registries.ITEM, DtcCore.id(path));
	}

	public enum Category {
		NONE(0.0F),
		KNIFE(1.0F),
		SWORD(0.8F),
		AXE(0.6F),
		SHEARS(0.5F),
		OTHER(0.5F);

		private final float yieldFactor;

		Category(final float yieldFactor) {
			this.yieldFactor = yieldFactor;
		}

		public float yieldFactor() {
			return this.yieldFactor;
		}
	}

	public record Profile(Category category, ToolQuality quality) {
		public Profile {
			Objects.requireNonNull(category);
			Objects.requireNonNull(quality);
			// Either marker alone makes both fields unsuitable, so an AXE paired with UNSUITABLE
			// becomes NONE/UNSUITABLE and suitable() reports false.
			if (category == Category.NONE || quality == ToolQuality.UNSUITABLE) {
				category = Category.NONE;
				quality = ToolQuality.UNSUITABLE;
			}
		}

		public boolean suitable() {
			return this.category != Category.NONE;
		}

		public float yieldMultiplier() {
			return this.category.yieldFactor() * this.quality.yieldMultiplier();
		}

		public int adjustYield(final int baseYield, final float freshnessMultiplier) {
			if (!this.suitable() || !Float.isFinite(freshnessMultiplier) || freshnessMultiplier <= 0.0F) return 0;
			// Freshness above 1 gives no bonus. An AXE at freshness 0.5 passes 0.6 × 0.5 = 0.3,
			// and at freshness 1.5 it passes 0.6.
			final float existingFactor = this.category.yieldFactor() * Math.min(1.0F, freshnessMultiplier);
			return this.quality.adjustYield(baseYield, existingFactor);
		}
	}
}
