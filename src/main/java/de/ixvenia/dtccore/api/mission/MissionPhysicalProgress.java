/*
 * Immutable record of how much of a mission's currency, selected item and optional extra selected
 * item has physically been handed out. begin freezes an Attempt that requests the whole remaining
 * amount of one channel. complete applies its Completion, crediting the inserted units and leaving
 * the remainder open for a later attempt; each step returns a new instance. Snapshot and restore
 * persist the state, and restore cross-checks the counters, the last completion, the in-flight
 * attempt and their revisions before accepting it.
 */
package de.ixvenia.dtccore.api.mission;

import java.util.Objects;
import java.util.Optional;

/** Tracks the bounded physical delivery of currency, the selected item and an optional extra
 * selected item, with at most one attempt in flight. */
public final class MissionPhysicalProgress {
    public enum Channel { CURRENCY, SELECTED_ITEM, EXTRA_SELECTED_ITEM }

    public record Attempt(
        MissionRewardReceipt.Key key, MissionRewardLimits.Bytes payloadDigest, long startedRevision,
        Channel channel, int deliveredBefore, int requested
    ) {
        /**
         * The bound is MAX_NEW_MONEY for currency and 1 for either item channel. The long sum
         * keeps deliveredBefore + requested from wrapping before the comparison, and
         * startedRevision must lie between 1 and Long.MAX_VALUE exclusive.
         */
        public Attempt {
            Objects.requireNonNull(key);
            MissionRewardLimits.digest(payloadDigest);
            Objects.requireNonNull(channel);
            var bound = channel == Channel.CURRENCY ? MissionRewardLimits.MAX_NEW_MONEY : 1;
            if (startedRevision < 1L || startedRevision == Long.MAX_VALUE || deliveredBefore < 0
                || requested < 1 || (long) deliveredBefore + requested > bound)
                throw new IllegalArgumentException("Invalid bounded physical attempt");
        }
    }

    public record Completion(Attempt attempt, int inserted, int remainder) {
        /**
         * Inserted plus remainder must equal the request. For example, a request of 100 with 60
         * inserted needs a remainder of 40, and those 40 are what remaining reports for the
         * channel afterwards.
         */
        public Completion {
            Objects.requireNonNull(attempt);
            if (inserted < 0 || remainder < 0 || (long) inserted + remainder != attempt.requested())
                throw new IllegalArgumentException("Delivery quantities do not conserve the request");
        }
    }

    public record Snapshot(
        int moneyTotal, int moneyDelivered, int itemDelivered,
        Attempt inFlight, Completion lastCompletion,
        int extraItemTotal, int extraItemDelivered
    ) {
        /**
         * Shorter form for snapshots without the extra item channel; both extra counters default
         * to 0.
         */
        public Snapshot(int moneyTotal, int moneyDelivered, int itemDelivered,
            Attempt inFlight, Completion lastCompletion) {
            this(moneyTotal, moneyDelivered, itemDelivered, inFlight, lastCompletion, 0, 0);
        }
    }

    /**
     * The totals are copied unchanged by begin and complete, so only the delivered counters move,
     * and only through complete.
     */
    private final int moneyTotal, moneyDelivered, itemDelivered, extraItemTotal, extraItemDelivered;
    private final Attempt inFlight;
    private final Completion lastCompletion;

    public Snapshot snapshot() {
        return new Snapshot(moneyTotal, moneyDelivered, itemDelivered, inFlight, lastCompletion,
            extraItemTotal, extraItemDelivered);
    }

    /**
     * The constructor checks plain bounds, then validateEvidence checks that the counters can be
     * explained by the recorded attempts. Either failure throws IllegalArgumentException.
     */
    public static MissionPhysicalProgress restore(Snapshot snapshot) {
        Objects.requireNonNull(snapshot);
        var progress = new MissionPhysicalProgress(snapshot.moneyTotal(), snapshot.moneyDelivered(),
            snapshot.itemDelivered(), snapshot.inFlight(), snapshot.lastCompletion(),
            snapshot.extraItemTotal(), snapshot.extraItemDelivered());
        progress.validateEvidence();
        return progress;
    }

    private void validateEvidence() {
        // With no completion recorded, nothing can have been delivered yet.
        if (lastCompletion == null) {
            if (moneyDelivered != 0 || itemDelivered != 0 || extraItemDelivered != 0)
                throw new IllegalArgumentException("Confirmed quantities need their last completion");
        } else {
            var last = lastCompletion.attempt();
            validateAttempt(last);
            var current = delivered(last.channel());
            if (current != (long) last.deliveredBefore() + lastCompletion.inserted())
                throw new IllegalArgumentException("Last completion disagrees with confirmed quantity");
            // Counts the completions that must have happened before the last one: one more on the
            // same channel if it started with units already delivered, plus one for each other
            // channel that shows deliveries. For example, a last currency top-up started at
            // revision 9, with the selected item already delivered, needs 2 and (9-5)/2 = 2
            // passes; at revision 7 only 1 fits and restore throws.
            var minimumPriorCompletions = last.deliveredBefore() == 0 ? 0 : 1;
            for (var channel : Channel.values()) {
                if (channel != last.channel() && delivered(channel) > 0) minimumPriorCompletions++;
            }
            // Attempts start at revision 5 or later, each following one two revisions after the last.
            if ((last.startedRevision() - 5L) / 2L < minimumPriorCompletions)
                throw new IllegalArgumentException("Confirmed quantities precede their possible attempts");
        }
        // An in-flight attempt must request exactly what is still open on its channel, and its
        // revision must be reachable. That means 5 or 6 for the first attempt, or exactly two
        // after the start of the last completed attempt.
        if (inFlight != null) {
            validateAttempt(inFlight);
            var current = delivered(inFlight.channel());
            if (inFlight.deliveredBefore() != current || inFlight.requested() != remaining(inFlight.channel()))
                throw new IllegalArgumentException("In-flight request does not match its remaining channel");
            if (lastCompletion == null) {
                if (inFlight.startedRevision() != 5L && inFlight.startedRevision() != 6L)
                    throw new IllegalArgumentException("First physical attempt has an unreachable revision");
            } else if (inFlight.startedRevision() - lastCompletion.attempt().startedRevision() != 2L)
                throw new IllegalArgumentException("Next attempt does not follow the last completion");
        }
    }

    /**
     * A completed or in-flight attempt must have started at revision 5 or later and must have
     * covered the channel's whole remainder at that time. For example, a currency total of 100
     * with 30 delivered before means a request of 70.
     */
    private void validateAttempt(Attempt attempt) {
        var total = total(attempt.channel());
        if (attempt.startedRevision() < 5L
            || (long) attempt.deliveredBefore() + attempt.requested() != total)
            throw new IllegalArgumentException("Attempt does not cover exactly the frozen channel remainder");
    }

    private MissionPhysicalProgress(
        int moneyTotal, int moneyDelivered, int itemDelivered,
        Attempt inFlight, Completion lastCompletion, int extraItemTotal, int extraItemDelivered
    ) {
        // moneyTotal must be at least 1, the selected item channel is fixed at one unit, and the
        // extra item channel holds zero or one.
        if (moneyTotal < 1 || moneyTotal > MissionRewardLimits.MAX_NEW_MONEY
            || moneyDelivered < 0 || moneyDelivered > moneyTotal || itemDelivered < 0
            || itemDelivered > 1 || extraItemTotal < 0 || extraItemTotal > 1
            || extraItemDelivered < 0 || extraItemDelivered > extraItemTotal)
            throw new IllegalArgumentException("Physical quantity bounds violated");
        this.moneyTotal = moneyTotal;
        this.moneyDelivered = moneyDelivered;
        this.itemDelivered = itemDelivered;
        this.inFlight = inFlight;
        this.lastCompletion = lastCompletion;
        this.extraItemTotal = extraItemTotal;
        this.extraItemDelivered = extraItemDelivered;
    }

    /**
     * New progress with nothing delivered and nothing in flight; this one-argument form has no
     * extra item.
     */
    static MissionPhysicalProgress initial(int money) {
        return initial(money, 0);
    }

    static MissionPhysicalProgress initial(int money, int extraItemTotal) {
        return new MissionPhysicalProgress(money, 0, 0, null, null, extraItemTotal, 0);
    }

    public int moneyTotal() { return moneyTotal; }
    public int moneyDelivered() { return moneyDelivered; }
    public int itemDelivered() { return itemDelivered; }
    public int extraItemTotal() { return extraItemTotal; }
    public int extraItemDelivered() { return extraItemDelivered; }
    public int delivered(Channel channel) {
        return switch (Objects.requireNonNull(channel)) {
            case CURRENCY -> moneyDelivered;
            case SELECTED_ITEM -> itemDelivered;
            case EXTRA_SELECTED_ITEM -> extraItemDelivered;
        };
    }
    private int total(Channel channel) {
        return switch (Objects.requireNonNull(channel)) {
            case CURRENCY -> moneyTotal;
            case SELECTED_ITEM -> 1;
            case EXTRA_SELECTED_ITEM -> extraItemTotal;
        };
    }
    public Optional<Attempt> inFlight() { return Optional.ofNullable(inFlight); }
    public Optional<Completion> lastCompletion() { return Optional.ofNullable(lastCompletion); }
    public int remaining(Channel channel) { return total(Objects.requireNonNull(channel)) - delivered(channel); }
    /**
     * Requires every channel to reach its total and no attempt to be open; the selected item
     * always needs its one unit.
     */
    public boolean complete() {
        return moneyDelivered == moneyTotal && itemDelivered == 1
            && extraItemDelivered == extraItemTotal && inFlight == null;
    }

    /**
     * Starts one attempt for the full remaining amount of a channel. It throws
     * IllegalStateException if another attempt is open, the channel is finished, or the revision
     * does not exceed the last completed attempt's start. The Attempt constructor adds its own
     * checks on key, digest and revision.
     */
    MissionPhysicalProgress begin(
        MissionRewardReceipt.Key key, MissionRewardLimits.Bytes digest, long revision, Channel channel
    ) {
        if (inFlight != null) throw new IllegalStateException("Another physical attempt is in flight");
        var requested = remaining(channel);
        if (requested == 0) throw new IllegalStateException("Channel already completely delivered");
        if (lastCompletion != null && revision <= lastCompletion.attempt().startedRevision())
            throw new IllegalStateException("Attempt revision did not advance");
        var delivered = delivered(channel);
        return new MissionPhysicalProgress(moneyTotal, moneyDelivered, itemDelivered,
            new Attempt(key, digest, revision, channel, delivered, requested), lastCompletion,
            extraItemTotal, extraItemDelivered);
    }

    /**
     * Applies the outcome of the in-flight attempt. Repeating the last completion after it was
     * applied returns this unchanged, so a duplicate report has no effect; any other completion
     * without an open attempt throws, including when nothing has completed yet.
     */
    MissionPhysicalProgress complete(Completion completion) {
        Objects.requireNonNull(completion);
        if (inFlight == null) {
            if (completion.equals(lastCompletion)) return this;
            throw new IllegalStateException("No matching physical attempt");
        }
        // The completion must carry exactly the attempt that was begun, including its key, digest
        // and revision.
        if (!inFlight.equals(completion.attempt()))
            throw new IllegalStateException("Physical attempt binding mismatch");
        var channel = inFlight.channel();
        var delivered = delivered(channel);
        // Counters are rechecked so that the credited amount starts from the same base the attempt
        // was frozen with.
        if (inFlight.deliveredBefore() != delivered || inFlight.requested() != remaining(channel))
            throw new IllegalStateException("Physical counters changed during attempt");
        // Only the attempt's channel is credited, and addExact throws on int overflow.
        // lastCompletion is replaced and inFlight is cleared, so the next begin on this channel
        // asks for the remainder.
        var total = Math.addExact(delivered, completion.inserted());
        return new MissionPhysicalProgress(
            moneyTotal, channel == Channel.CURRENCY ? total : moneyDelivered,
            channel == Channel.SELECTED_ITEM ? total : itemDelivered, null, completion,
            extraItemTotal, channel == Channel.EXTRA_SELECTED_ITEM ? total : extraItemDelivered);
    }
}
