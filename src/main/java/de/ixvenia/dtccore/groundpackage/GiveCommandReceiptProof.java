package de.ixvenia.dtccore.groundpackage;

import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.function.ToIntFunction;

/** Converts dispatch and inventory evidence into the bounded command contract. */
public final class GiveCommandReceiptProof {
    private static final ThreadLocal<Session> ACTIVE = new ThreadLocal<>();

    private GiveCommandReceiptProof() {
    }

    /**
     * Runs the original dispatch and reports the gain of matching items in the inventory, bounded
     * by the amount the source consumed. The caller supplies the source prototype and offered
     * amount taken before dispatch. Nested dispatches run the original without a receipt.
     */
    public static <T> boolean observe(final T prototype, final int offeredBefore, final IntSupplier offeredAfter,
            final BooleanSupplier sourceConsistent, final IntFunction<T> slot, final ToIntFunction<T> count,
            final BiPredicate<T, T> sameItemAndComponents, final BooleanSupplier original, final IntConsumer receipt) {
        // A nested dispatch on the same thread marks the outer session, so the outer call then
        // reports no receipt.
        final Session existing = ACTIVE.get();
        if (existing != null) {
            existing.reentered = true;
            return original.getAsBoolean();
        }

        final Session session = new Session();
        ACTIVE.set(session);
        try {
            long before = -1;
            try {
                // If offeredBefore is 0 or less, or the count fails, before stays -1 and no
                // receipt is given.
                if (offeredBefore > 0) {
                    before = matchingTotal(prototype, slot, count, sameItemAndComponents);
                }
            } catch (final Throwable ignored) {
                // Preserve the outer dispatch even if optional receipt evidence is unavailable.
            }

            // The dispatch runs exactly once, whatever happened while the evidence was gathered.
            final boolean result = original.getAsBoolean();
            if (before < 0 || session.reentered) {
                return result;
            }

            try {
                final long after = matchingTotal(prototype, slot, count, sameItemAndComponents);
                final int remainder = offeredAfter.getAsInt();
                // For example, before 10, after 74, offered 64 and remainder 0 give gain 64 and
                // consumed 64, so the receipt is 64. With remainder 10, consumed is 54 and the
                // gain of 64 gives no receipt.
                final long gain = after - before;
                final long consumed = (long) offeredBefore - remainder;
                if (!session.reentered && sourceConsistent.getAsBoolean() && remainder >= 0
                        && remainder <= offeredBefore && gain > 0 && gain <= consumed) {
                    // The cast cannot overflow because gain is at most consumed, which is at most
                    // offeredBefore.
                    receipt.accept((int) gain);
                }
            } catch (final Throwable ignored) {
                // Optional receipt evidence must not affect the command already completed above.
            }
            return result;
        } finally {
            // This is cleared in finally, so a throwing dispatch does not leave the thread marked
            // as nested.
            ACTIVE.remove();
        }
    }

    private static <T> long matchingTotal(final T prototype, final IntFunction<T> slot,
            final ToIntFunction<T> count, final BiPredicate<T, T> sameItemAndComponents) {
        long total = 0;
        // Slots 0 to 35 are counted, plus slot 40 below; slots 36 to 39 are not counted.
        for (int index = 0; index < 36; index++) {
            total += matchingCount(prototype, slot.apply(index), count, sameItemAndComponents);
        }
        // Slot 40 is the offhand.
        return total + matchingCount(prototype, slot.apply(40), count, sameItemAndComponents);
    }

    private static <T> int matchingCount(final T prototype, final T current, final ToIntFunction<T> count,
            final BiPredicate<T, T> sameItemAndComponents) {
        if (current == null) {
            // Throwing here drops the whole receipt rather than undercounting.
            throw new IllegalStateException("Missing inventory slot");
        }
        if (!sameItemAndComponents.test(prototype, current)) {
            return 0;
        }

        final int amount = count.applyAsInt(current);
        if (amount < 0) {
            throw new IllegalStateException("Negative inventory count");
        }
        return amount;
    }

    private static final class Session {
        boolean reentered;
    }
}
