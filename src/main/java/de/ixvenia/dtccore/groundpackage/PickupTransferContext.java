package de.ixvenia.dtccore.groundpackage;

import java.util.Objects;
import java.util.function.IntSupplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Tracks the inventory and source stack of the transfer currently running on this thread. */
public final class PickupTransferContext {
  /**
   * The transfer is held per thread, so transfers on different threads never see each other.
   */
  private static final IdentityScope SCOPE = new IdentityScope();

  private PickupTransferContext() {}

  /** True only for the exact inventory and source stack of the current transfer. */
  public static boolean suppressesCreativeDiscard(final Inventory inventory, final ItemStack source) {
    // This compares by identity, so an equal but different stack or inventory does not match.
    return SCOPE.matches(inventory, source);
  }

  /** Adds the source to the inventory and returns how many items were moved. */
  static int transfer(final Inventory inventory, final ItemStack source) {
    // The moved count is source's count before minus after, because inventory.add shrinks source
    // by what it takes.
    return SCOPE.transfer(inventory, source, source::getCount, () -> inventory.add(source));
  }

  /** Adds the source to the player's inventory, then lets the ground package insert the remainder. */
  static int transferGroundPackage(
      final ServerPlayer player, final ItemEntity pickupSource, final ItemStack source) {
    final var inventory = player.getInventory();
    // The remainder insert runs inside the same scope, so the returned count covers both the
    // inventory add and the ground package insert.
    return SCOPE.transfer(inventory, source, source::getCount, () -> {
      inventory.add(source);
      GroundPackagePickupExtension.insertRemainder(player, pickupSource, source);
    });
  }

  /** Reentrancy is rejected explicitly. */
  static final class IdentityScope {
    private final ThreadLocal<Transfer> current = new ThreadLocal<>();

    boolean matches(final Object inventory, final Object source) {
      final var transfer = current.get();
      return transfer != null && transfer.inventory == inventory && transfer.source == source;
    }

    int transfer(
        final Object inventory,
        final Object source,
        final IntSupplier remaining,
        final Runnable operation) {
      Objects.requireNonNull(inventory);
      Objects.requireNonNull(source);
      Objects.requireNonNull(remaining);
      Objects.requireNonNull(operation);
      // A transfer started from inside operation throws here. The outer transfer stays registered
      // until its own finally removes it.
      if (current.get() != null) {
        throw new IllegalStateException("Nested package transfer");
      }
      final var before = remaining.getAsInt();
      // A count of zero or less is rejected before the scope is set.
      if (before <= 0) {
        throw new IllegalArgumentException("Empty package transfer");
      }
      current.set(new Transfer(inventory, source));
      try {
        operation.run();
        // If operation throws, no count is returned, but the scope is still cleared.
        return PickupTransferContext.transferred(before, remaining.getAsInt());
      } finally {
        current.remove();
      }
    }
  }

  static int transferred(final int before, final int after) {
    // A count that grew or went negative is an error. For example, before 10 and after 3 gives 7
    // moved.
    if (before <= 0 || after < 0 || after > before) {
      throw new IllegalStateException("Invalid package transfer count");
    }
    return before - after;
  }

  private record Transfer(Object inventory, Object source) {}
}
