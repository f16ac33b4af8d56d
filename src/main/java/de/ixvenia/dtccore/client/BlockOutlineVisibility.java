/*
 * Cancels the block-outline extraction unless the player holds a block item to build with.
 * onExtract reads both hands, the ItemStack overload reduces them to three booleans, and the
 * boolean overload applies the rule.
 */
package de.ixvenia.dtccore.client;

import de.calsator.neofab.neoforge.client.event.ExtractBlockOutlineRenderStateEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Zeigt die Block-Umrandung nur, wenn der Spieler einen Block-Gegenstand zum Bauen hält:
 * in der Haupthand oder, bei leerer Haupthand, in der Nebenhand.
 */
public final class BlockOutlineVisibility {
	private BlockOutlineVisibility() {}

	public static void onExtract(ExtractBlockOutlineRenderStateEvent event) {
		var minecraft = Minecraft.getInstance();
		// With no player the outline is cancelled too.
		if (minecraft.player == null
				|| !shouldRender(minecraft.player.getMainHandItem(), minecraft.player.getOffhandItem())) {
			event.setCanceled(true);
		}
	}

	static boolean shouldRender(ItemStack mainHand, ItemStack offHand) {
		boolean mainHandEmpty = mainHand.isEmpty();
		boolean mainHandBlock = !mainHandEmpty && isBuildingBlock(mainHand.getItem());
		boolean offHandBlock = !offHand.isEmpty() && isBuildingBlock(offHand.getItem());
		return shouldRender(mainHandEmpty, mainHandBlock, offHandBlock);
	}

	static boolean shouldRender(boolean mainHandEmpty, boolean mainHandBlockItem, boolean offHandBlockItem) {
		// A non-empty main hand alone decides: a sword in the main hand with a block in the off
		// hand shows no outline, while an empty main hand with a block in the off hand shows one.
		return mainHandEmpty ? offHandBlockItem : mainHandBlockItem;
	}

	static boolean isBuildingBlock(Item item) {
		// Any BlockItem counts, whatever block it places.
		return item instanceof BlockItem;
	}
}
