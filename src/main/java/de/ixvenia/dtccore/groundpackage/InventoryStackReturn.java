package de.ixvenia.dtccore.groundpackage;

import java.util.ArrayList;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Server-side return of a stack into a player inventory. */
public final class InventoryStackReturn {
  private InventoryStackReturn() {}

  /**
   * Adds the stack to the inventory. If updates are requested for a server player, every main slot and the
   * offhand slot (40) that changed is sent to the client afterwards.
   */
  public static boolean addPreservingRemainder(
      final Inventory inventory, final ItemStack source, final boolean sendUpdates) {
    // Client updates are prepared only for server players. Any other holder gets no packets, and
    // no snapshot is taken.
    final var playerPayload = sendUpdates && inventory.player instanceof ServerPlayer;
    final var before = new ArrayList<ItemStack>();
    if (playerPayload) {
      for (final var stack : inventory.getNonEquipmentItems()) {
        before.add(stack.copy());
      }
      // The offhand copy goes last, so snapshot index mainSlots lines up with slot 40 in the
      // comparison loop below.
      before.add(inventory.getItem(Inventory.SLOT_OFFHAND).copy());
    }
    // Runs inside the identity scope so creative-discard cleanup recognizes this exact source stack.
    final var moved = PickupTransferContext.transfer(inventory, source);
    // A return that moves nothing throws instead of reporting success. A partial move still
    // returns true, with the remainder left in source.
    if (moved == 0) {
      throw new IllegalStateException("Selected inventory slot accepted no return items");
    }
    if (playerPayload) {
      final var serverPlayer = (ServerPlayer) inventory.player;
      final var mainSlots = inventory.getNonEquipmentItems().size();
      // The inclusive bound adds one pass, which compares the offhand slot.
      for (var index = 0; index <= mainSlots; index++) {
        final var slot = index == mainSlots ? Inventory.SLOT_OFFHAND : index;
        if (!ItemStack.matches(before.get(index), inventory.getItem(slot))) {
          serverPlayer.connection.send(inventory.createInventoryUpdatePacket(slot));
        }
      }
    }
    return true;
  }
}
