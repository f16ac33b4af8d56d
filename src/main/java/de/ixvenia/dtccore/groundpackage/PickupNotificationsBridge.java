package de.ixvenia.dtccore.groundpackage;

import de.calsator.neofab.neoforge.network.PacketDistributor;
import de.calsator.neofab.neoforge.network.registration.NetworkRegistry;
import de.ixvenia.dtccore.network.ConfirmedItemNoticePayload;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Sends optional item notices to clients after a confirmed transfer. */
public final class PickupNotificationsBridge {
  private static final Logger LOGGER = LoggerFactory.getLogger("DTC Core/ConfirmedItemNotice");

  private PickupNotificationsBridge() {}

  /**
   * Sends a one-item copy with the received count, only if the client has the notice channel; failures are
   * logged and never propagated.
   */
  public static void sendConfirmed(final ServerPlayer player, final ItemStack received) {
    // Nothing is sent for a missing player or an empty or non-positive stack.
    if (player == null || received == null || received.isEmpty() || received.getCount() <= 0) {
      return;
    }
    // The transfer is already done here. Any failure, including a LinkageError from absent network
    // classes, is only logged.
    try {
      // Clients without the notice channel are skipped rather than sent an unknown payload.
      if (player.connection == null || !NetworkRegistry.hasChannel(player.connection, ConfirmedItemNoticePayload.CHANNEL)) {
        return;
      }
      // The icon stack always has count 1, and the real count travels separately. For example, 64
      // items go out as a one-item copy plus 64.
      PacketDistributor.sendToPlayer(
          player, new ConfirmedItemNoticePayload(received.copyWithCount(1), received.getCount()));
    } catch (final RuntimeException | LinkageError presentationFailure) {
      LOGGER.warn("Optional Core item notice failed after confirmed transfer", presentationFailure);
    }
  }
}
