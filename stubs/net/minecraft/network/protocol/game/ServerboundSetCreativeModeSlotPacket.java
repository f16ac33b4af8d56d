// Stand-in for the game's ServerboundSetCreativeModeSlotPacket: plain, only what b7_core calls.
package net.minecraft.network.protocol.game;

import net.minecraft.world.item.ItemStack;

/** A creative client putting a stack into a slot. */
public record ServerboundSetCreativeModeSlotPacket(int slotNum, ItemStack itemStack) {
}
