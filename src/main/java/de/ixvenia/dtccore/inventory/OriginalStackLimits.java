package de.ixvenia.dtccore.inventory;

/** Count limits for stack transfers; CEILING is the largest allowed stack count. */
public final class OriginalStackLimits {
    public static final int CEILING = 20_000;

    private OriginalStackLimits() {}

    /** Offered amount: bounded by the item limit, the container limit and the slot's remaining room. */
    public static int offeredToSlot(int carried, int sourceMaximum, int acceptingMaximum,
            int alreadyPresent) {
        if (carried <= 0 || sourceMaximum <= 0 || acceptingMaximum <= 0 || alreadyPresent < 0) {
            return 0;
        }
        // CEILING caps the slot even when both maxima exceed it.
        final int slotLimit = Math.min(CEILING, Math.min(sourceMaximum, acceptingMaximum));
        final long room = (long) slotLimit - alreadyPresent;
        return room <= 0 ? 0 : (int) Math.min(carried, room);
    }

    /**
     * Returns zero for non-positive input. Example: room 30,000 with 25,000 available gives
     * 20,000.
     */
    public static int nonnegativeMerge(int room, int available) {
        if (room <= 0 || available <= 0) return 0;
        return Math.min(CEILING, Math.min(room, available));
    }

    /** Observed count change; throws if it is negative or exceeds the offered amount. */
    public static int observedInsertion(int before, int after, int offeredAmount) {
        // Example: with before 40 and offered 59, an after of 99 returns 59, while an after of 100
        // or 30 throws.
        if (before < 0 || after < before || offeredAmount < 0
                || offeredAmount > CEILING || (long) after - before > offeredAmount) {
            throw new IllegalStateException("Destination violated the bounded insertion contract");
        }
        return after - before;
    }
}
