// Stand-in for the game's ClientboundSetPlayerInventoryPacket: plain, only what b7_core calls.
package net.minecraft.network.protocol.game;

import net.minecraft.world.item.ItemStack;

// Tells the client the contents of one inventory slot.
public record ClientboundSetPlayerInventoryPacket(int slot, ItemStack contents) {
}
