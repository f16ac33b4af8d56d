/*
 * Tracks what is known about a player's legacy pending money and pending item rewards during
 * cutover, as immutable descriptors paired in a View. A View starts with both channels UNOBSERVED.
 * Each observeMoney or observeItems call takes the previous descriptor plus one reading with its
 * origin and source generation, fingerprints the reading with SHA-256 through MissionRewardLimits,
 * and returns the next descriptor. The first usable reading fixes the original fingerprint; later
 * readings can only confirm it, mark the source changed, or force recovery, which then sticks. The
 * Descriptor and View constructors re-check the state invariants on every step.
 */
package de.ixvenia.dtccore.api.mission;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** State descriptor for one independent legacy reward quantity. A descriptor never authorizes
 * repayment by itself. */
public final class LegacyRewardCutover {
    /**
     * Only VERIFIED_ABSENT, DECODED_VALID and GUARDED_NEW readings are usable; the other three
     * send a descriptor to RECOVERY_REQUIRED.
     */
    public enum Origin { VERIFIED_ABSENT, DECODED_VALID, GUARDED_NEW, UNVERIFIED, QUARANTINED, UNREADABLE }
    public enum Channel { MONEY, ITEMS }
    /**
     * UNOBSERVED carries no fingerprint, and the three observed states always carry both digests.
     * RECOVERY_REQUIRED keeps whatever fingerprint the descriptor had when recovery was forced.
     */
    public enum State { UNOBSERVED, NONE_OBSERVED, HELD_UNATTRIBUTED, SOURCE_CHANGED, RECOVERY_REQUIRED }

    /**
     * One legacy pending item row. A null or blank id, or a quantity below 1, is rejected, so "no
     * items" can only be expressed as an empty list.
     */
    public record ItemClaim(String itemId, int quantity) {
        public ItemClaim {
            if (Objects.requireNonNull(itemId).isBlank() || quantity <= 0)
                throw new IllegalArgumentException("Malformed known legacy item claim");
        }
    }

    /**
     * For MONEY, unitsOrRows holds the pending amount; for ITEMS it holds the number of item rows,
     * not their summed quantity.
     */
    public record Descriptor(
        UUID player, Channel channel, State state, String sourceFormat,
        long sourceGeneration, long unitsOrRows,
        MissionRewardLimits.Bytes originalDigest, MissionRewardLimits.Bytes observedDigest
    ) {
        public Descriptor {
            Objects.requireNonNull(player);
            Objects.requireNonNull(channel);
            Objects.requireNonNull(state);
            // sourceFormat must equal the fixed string that format returns for the channel, so a
            // descriptor cannot claim another storage layout.
            if (!format(channel).equals(Objects.requireNonNull(sourceFormat)))
                throw new IllegalArgumentException("Unknown legacy source format");
            if (sourceGeneration < 0 || unitsOrRows < 0)
                throw new IllegalArgumentException("Negative legacy descriptor");
            // Legacy money comes from an int field, so a larger amount cannot be a faithful legacy
            // value.
            if (channel == Channel.MONEY && unitsOrRows > Integer.MAX_VALUE)
                throw new IllegalArgumentException("Legacy money exceeds its existing int representation");
            // Digests come as a pair: both absent or both present. An absent pair is allowed only
            // with a zero quantity.
            if ((originalDigest == null) != (observedDigest == null) || originalDigest == null && unitsOrRows != 0L)
                throw new IllegalArgumentException("Legacy fingerprint pair is incomplete");
            if (originalDigest != null) {
                MissionRewardLimits.digest(originalDigest);
                MissionRewardLimits.digest(observedDigest);
            }
            // UNOBSERVED must look exactly like the descriptor that unobserved builds: zero
            // generation, zero quantity and no digests.
            if (state == State.UNOBSERVED && (originalDigest != null || observedDigest != null
                || unitsOrRows != 0L || sourceGeneration != 0L))
                throw new IllegalArgumentException("Unobserved is not a known empty claim");
            if ((state == State.NONE_OBSERVED || state == State.HELD_UNATTRIBUTED
                || state == State.SOURCE_CHANGED) && (originalDigest == null || observedDigest == null))
                throw new IllegalArgumentException("Observed legacy state needs a fingerprint");
            // NONE_OBSERVED means zero units or rows, and HELD_UNATTRIBUTED means at least one;
            // SOURCE_CHANGED and RECOVERY_REQUIRED may hold either.
            if (state == State.NONE_OBSERVED && unitsOrRows != 0L
                || state == State.HELD_UNATTRIBUTED && unitsOrRows == 0L)
                throw new IllegalArgumentException("Wrong legacy quantity state");
            // Stable states have identical original and observed digests, so a differing pair can
            // exist only in SOURCE_CHANGED or RECOVERY_REQUIRED.
            if ((state == State.NONE_OBSERVED || state == State.HELD_UNATTRIBUTED)
                && !originalDigest.equals(observedDigest))
                throw new IllegalArgumentException("Changed source cannot be a stable legacy observation");
        }

        /** A legacy descriptor can never itself authorize repayment. */
        public boolean authorizesRepayment() { return false; }
    }

    /** Exactly one slot per channel, both for the same player. */
    public record View(Descriptor money, Descriptor items) {
        /**
         * Rejects swapped slots as well as descriptors that belong to two different players.
         */
        public View {
            Objects.requireNonNull(money);
            Objects.requireNonNull(items);
            if (money.channel() != Channel.MONEY || items.channel() != Channel.ITEMS
                || !money.player().equals(items.player()))
                throw new IllegalArgumentException("Mismatched legacy channels");
        }
    }

    private LegacyRewardCutover() {}

    /**
     * Starting point of a player's cutover: both channels with no reading and no fingerprint.
     */
    public static View unobserved(UUID player) {
        return new View(unobserved(player, Channel.MONEY), unobserved(player, Channel.ITEMS));
    }

    private static Descriptor unobserved(UUID player, Channel channel) {
        return new Descriptor(player, channel, State.UNOBSERVED, format(channel), 0L, 0L, null, null);
    }

    /**
     * Returns the next MONEY descriptor for one reading. An unusable origin, negative money or
     * generation, or a VERIFIED_ABSENT reading that still reports money leads to RECOVERY_REQUIRED
     * rather than an exception. A wrong channel or a null argument throws instead.
     */
    public static Descriptor observeMoney(
        Descriptor before, Origin origin, long sourceGeneration, int pendingMoney
    ) {
        requireChannel(before, Channel.MONEY);
        Objects.requireNonNull(origin);
        if (unusable(origin)) return recovery(before);
        if (pendingMoney < 0 || sourceGeneration < 0
            || origin == Origin.VERIFIED_ABSENT && pendingMoney != 0) return recovery(before);
        // The fingerprint covers a domain tag, the player and the amount but not the generation,
        // which observed compares separately.
        var digest = MissionRewardLimits.sha256(out -> {
            MissionRewardLimits.text(out, "DTC_LEGACY_MONEY_OBSERVATION_V1");
            MissionRewardLimits.uuid(out, before.player());
            out.writeInt(pendingMoney);
        });
        return observed(before, sourceGeneration, pendingMoney, digest);
    }

    /**
     * Same flow as observeMoney, applied to item lists; a VERIFIED_ABSENT reading must come with
     * an empty list, and List.copyOf rejects null elements.
     */
    public static Descriptor observeItems(
        Descriptor before, Origin origin, long sourceGeneration, List<ItemClaim> pendingItems
    ) {
        requireChannel(before, Channel.ITEMS);
        Objects.requireNonNull(origin);
        if (unusable(origin)) return recovery(before);
        Objects.requireNonNull(pendingItems);
        if (sourceGeneration < 0 || origin == Origin.VERIFIED_ABSENT && !pendingItems.isEmpty())
            return recovery(before);
        // Sorting by id, then by quantity, makes the fingerprint independent of list order:
        // [(b,2),(a,5)] and [(a,5),(b,2)] both hash as a,5 then b,2. Duplicate rows stay separate
        // and each counts toward the row total.
        var rows = new ArrayList<>(List.copyOf(pendingItems));
        rows.sort(Comparator.comparing(ItemClaim::itemId).thenComparingInt(ItemClaim::quantity));
        var digest = MissionRewardLimits.sha256(out -> {
            MissionRewardLimits.text(out, "DTC_LEGACY_ITEMS_OBSERVATION_V2_UTF16");
            MissionRewardLimits.uuid(out, before.player());
            out.writeLong(rows.size());
            for (var row : rows) {
                // Each id is written as its length followed by its UTF-16 chars, so the bytes of
                // adjacent rows cannot run together into the same stream.
                out.writeInt(row.itemId().length());
                for (var i = 0; i < row.itemId().length(); i++) out.writeChar(row.itemId().charAt(i));
                out.writeInt(row.quantity());
            }
        });
        return observed(before, sourceGeneration, rows.size(), digest);
    }

    /**
     * Transition for a usable reading. From UNOBSERVED, the reading becomes both the original and
     * the observed fingerprint. From a stable state, a change in generation or digest moves to
     * SOURCE_CHANGED, keeping the original generation, quantity and digest. An unchanged reading
     * returns the same descriptor.
     */
    private static Descriptor observed(
        Descriptor before, long generation, long size, MissionRewardLimits.Bytes digest
    ) {
        if (before.state() == State.RECOVERY_REQUIRED || before.state() == State.SOURCE_CHANGED)
            return before;
        if (before.state() == State.UNOBSERVED)
            return new Descriptor(before.player(), before.channel(), size == 0L
                ? State.NONE_OBSERVED : State.HELD_UNATTRIBUTED, before.sourceFormat(),
                generation, size, digest, digest);
        // For example, HELD_UNATTRIBUTED at generation 3, read again at generation 4 with the same
        // rows, becomes SOURCE_CHANGED, still at generation 3 and with both digests equal.
        if (before.sourceGeneration() != generation || !before.originalDigest().equals(digest))
            return new Descriptor(before.player(), before.channel(), State.SOURCE_CHANGED,
                before.sourceFormat(), before.sourceGeneration(), before.unitsOrRows(),
                before.originalDigest(), digest);
        return before;
    }

    /**
     * Keeps the previous generation, quantity and digests, so the first observation is not
     * overwritten by the bad reading.
     */
    private static Descriptor recovery(Descriptor before) {
        return before.state() == State.RECOVERY_REQUIRED ? before :
            new Descriptor(before.player(), before.channel(), State.RECOVERY_REQUIRED,
                before.sourceFormat(), before.sourceGeneration(), before.unitsOrRows(),
                before.originalDigest(), before.observedDigest());
    }

    private static boolean unusable(Origin o) {
        return o != Origin.VERIFIED_ABSENT && o != Origin.DECODED_VALID && o != Origin.GUARDED_NEW;
    }

    /**
     * These strings are the only accepted sourceFormat values; changing one makes descriptors
     * built with the old string fail construction.
     */
    private static String format(Channel channel) {
        return channel == Channel.MONEY
            ? "trader_economy.pendingMoney/int-v1" : "trader_missions.PendingItem/list-v1";
    }

    private static void requireChannel(Descriptor d, Channel c) {
        if (Objects.requireNonNull(d).channel() != c)
            throw new IllegalArgumentException("Wrong legacy channel");
    }
}
