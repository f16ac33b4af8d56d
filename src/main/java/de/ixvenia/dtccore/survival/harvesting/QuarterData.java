/*
 * Describes one carcass quarter: its source entity, meat item and amount, death time and three
 * decay thresholds. toStack writes these into a carcass-quarter item's custom data under one root
 * key, and fromStack reads them back. stateAt derives decay from age alone. The compact
 * constructor normalizes every instance, so decoded and directly built records obey the same
 * ranges.
 */
package de.ixvenia.dtccore.survival.harvesting;

import de.calsator.neofab.Bruecke2;
import de.ixvenia.dtccore.registry.ModItems;
import de.ixvenia.dtccore.survival.carcass.CarcassState;

import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public record QuarterData(
		String originalEntityType,
		String meatItemId,
		int meatAmount,
		long deathGameTime,
		long staleAfterTicks,
		long spoiledAfterTicks,
		long skeletonAfterTicks) {

	private static final String ROOT = "DtcQuarter";
	public static final int MAX_MEAT_AMOUNT = 16_384;

	/**
	 * Invalid ids fall back to cow and beef, and the amount is clamped to 0 through 16384. The
	 * thresholds are forced strictly increasing, so stale 0, spoiled 0 and skeleton 0 become 1, 2
	 * and 3.
	 */
	public QuarterData {
		originalEntityType = sanitizeId(originalEntityType, "minecraft:cow");
		meatItemId = sanitizeId(meatItemId, "minecraft:beef");
		meatAmount = Math.max(0, Math.min(MAX_MEAT_AMOUNT, meatAmount));
		staleAfterTicks = Math.max(1L, staleAfterTicks);
		spoiledAfterTicks = Math.max(staleAfterTicks + 1L, spoiledAfterTicks);
		skeletonAfterTicks = Math.max(spoiledAfterTicks + 1L, skeletonAfterTicks);
	}

	public ItemStack toStack() {
		final ItemStack stack = new ItemStack(ModItems.CARCASS_QUARTER.get());
		final CompoundTag data = Bruecke2.neuCompoundTag(8);
		data.putString("OriginalEntityType", this.originalEntityType);
		data.putString("MeatItem", this.meatItemId);
		data.putInt("MeatAmount", this.meatAmount);
		data.putLong("DeathGameTime", this.deathGameTime);
		data.putLong("StaleAfterTicks", this.staleAfterTicks);
		data.putLong("SpoiledAfterTicks", this.spoiledAfterTicks);
		data.putLong("SkeletonAfterTicks", this.skeletonAfterTicks);
		final CompoundTag root = Bruecke2.neuCompoundTag(1);
		root.put(ROOT, data);
		CustomData.set(DataComponents.CUSTOM_DATA, stack, root);
		return stack;
	}

	/** Decay state at the given game time; this never changes the meat contents. */
	public CarcassState stateAt(final long gameTime) {
		// A death time later than gameTime clamps age to zero and reads FRESH. With the default
		// thresholds, age 30000 is STALE, since it is at least 24000 but below 72000.
		final long age = Math.max(0L, gameTime - this.deathGameTime);
		if (age >= this.skeletonAfterTicks) return CarcassState.SKELETONIZED;
		if (age >= this.spoiledAfterTicks) return CarcassState.SPOILED;
		if (age >= this.staleAfterTicks) return CarcassState.STALE;
		return CarcassState.FRESH;
	}

	public static Optional<QuarterData> fromStack(final ItemStack stack) {
		if (!stack.is(ModItems.CARCASS_QUARTER)) return Optional.empty();
		// A stack without custom data reads as an empty tag and decodes to empty.
		final CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		return fromRootTag(root);
	}

	static Optional<QuarterData> fromRootTag(final CompoundTag root) {
		final Optional<CompoundTag> optional = root.getCompound(ROOT);
		if (optional.isEmpty()) return Optional.empty();
		final CompoundTag data = optional.orElseThrow();
		// Both id keys must exist; missing timing keys fall back to 24000, 72000 and 168000 ticks,
		// and a missing amount falls back to 0.
		if (!data.contains("OriginalEntityType") || !data.contains("MeatItem")) return Optional.empty();
		final String originalEntityType = data.getStringOr("OriginalEntityType", "");
		final String meatItemId = data.getStringOr("MeatItem", "");
		// Unparsable ids reject the whole entry here, before the constructor can quietly swap in
		// cow or beef.
		if (Identifier.tryParse(originalEntityType) == null
				|| Identifier.tryParse(meatItemId) == null) {
			return Optional.empty();
		}
		final QuarterData result = new QuarterData(
				originalEntityType,
				meatItemId,
				data.getIntOr("MeatAmount", 0),
				data.getLongOr("DeathGameTime", 0L),
				data.getLongOr("StaleAfterTicks", 24_000L),
				data.getLongOr("SpoiledAfterTicks", 72_000L),
				data.getLongOr("SkeletonAfterTicks", 168_000L));
		// A stored amount of zero or less clamps to 0 and yields empty, so a quarter with no meat
		// never decodes.
		return result.meatAmount > 0 ? Optional.of(result) : Optional.empty();
	}

	private static String sanitizeId(final String value, final String fallback) {
		// Null or unparsable input gives the fallback; otherwise the string comes back in its
		// parsed form.
		final Identifier parsed = value == null ? null
				: Identifier.tryParse(value);
		return parsed == null ? fallback : parsed.toString();
	}
}
