package de.ixvenia.dtccore.api;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Applies a food-poisoning outcome to the consuming player.
 *
 * <p>Returns whether the outcome was applied.
 */
@FunctionalInterface
public interface FoodPoisoningHandler {
    /**
     * This contract places no range on severity or identity.
     */
    boolean apply(ServerPlayer player, ItemStack safePresentation, int dtcCoreSeverity, int identity);
}
