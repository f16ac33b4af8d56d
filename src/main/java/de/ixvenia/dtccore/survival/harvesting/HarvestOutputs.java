/*
 * Looks up fixed organ and fat item ids in the item registry, so that ids not registered there are
 * absent rather than errors.
 */
package de.ixvenia.dtccore.survival.harvesting;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class HarvestOutputs {
	private static final List<String> ORGAN_IDS = List.of(
			"b7_butcher:heart",
			"b7_butcher:liver",
			"b7_butcher:kidney",
			"b7_butcher:lungs",
			"b7_butcher:stomach",
			"b7_butcher:intestines");
	private static final String FAT_ID = "b7_butcher:animal_fat";

	private HarvestOutputs() {
	}

	public static List<Item> organs() {
		// Keeps the ORGAN_IDS order and leaves out unresolved ids, so the list can be shorter than
		// six or empty.
		return ORGAN_IDS.stream().map(HarvestOutputs::item).flatMap(Optional::stream).toList();
	}

	public static Optional<Item> fat() {
		return item(FAT_ID);
	}

	private static Optional<Item> item(final String id) {
		final Identifier key = Identifier.tryParse(id);
		if (key == null) return Optional.empty();
		// An id that resolves to air counts as absent, like an unregistered one.
		return BuiltInRegistries.ITEM.getOptional(key).filter(item -> item != Items.AIR);
	}
}
