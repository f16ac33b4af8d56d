/*
 * Keeps, for one player and epoch, an immutable window of at most two open reward receipts with
 * sequences closedThrough+1 through lastAllocated. Every transition checks the caller's expected
 * book revision, lets the addressed receipt produce its next state, and returns a new book with
 * the revision raised by one, closing terminal receipts at the front. The private constructor
 * enforces every frontier rule, and snapshot, restore and the factory methods all pass through it,
 * so a book that exists has passed those checks. The book revision must also cover a budget made
 * of allocations, closures and the open receipts' own revisions.
 */
package de.ixvenia.dtccore.api.mission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.UnaryOperator;

public final class PlayerMissionRewardBook {
    private final UUID player;
    private final UUID epoch;
    private final long revision;
    private final long closedThrough;
    private final long lastAllocated;
    private final List<MissionRewardReceipt> slots;

    /**
     * The compact constructor rejects unknown schemas and more than two slots before any receipt
     * is rebuilt, and copies the list so later caller edits do not reach the snapshot.
     */
    public record Snapshot(int schema, UUID player, UUID epoch, long revision, long closedThrough,
                           long lastAllocated, List<MissionRewardReceipt.Snapshot> slots) {
        public Snapshot {
            Objects.requireNonNull(player);
            Objects.requireNonNull(epoch);
            Objects.requireNonNull(slots);
            if (schema != MissionRewardLimits.SCHEMA || slots.size() > MissionRewardLimits.OPEN_SLOTS) {
                throw new IllegalArgumentException("Unknown book schema or excessive slot count");
            }
            slots = List.copyOf(slots);
        }
    }

    public Snapshot snapshot() {
        return new Snapshot(MissionRewardLimits.SCHEMA, player, epoch, revision, closedThrough, lastAllocated,
                slots.stream().map(MissionRewardReceipt::snapshot).toList());
    }

    /**
     * Going through the private constructor makes a restored book pass the same checks as a
     * freshly built one.
     */
    public static PlayerMissionRewardBook restore(Snapshot snapshot) {
        Objects.requireNonNull(snapshot);
        List<MissionRewardReceipt> restored = snapshot.slots().stream().map(MissionRewardReceipt::restore).toList();
        return new PlayerMissionRewardBook(snapshot.player(), snapshot.epoch(), snapshot.revision(),
                snapshot.closedThrough(), snapshot.lastAllocated(), restored);
    }

    private PlayerMissionRewardBook(UUID player, UUID epoch, long revision, long closedThrough,
                                    long lastAllocated, List<MissionRewardReceipt> slots) {
        this.player = Objects.requireNonNull(player);
        this.epoch = Objects.requireNonNull(epoch);
        // The window holds at most two slots; for example closedThrough 4 and lastAllocated 6
        // means sequences 5 and 6 are open.
        if (revision < 0 || closedThrough < 0 || lastAllocated < closedThrough
                || lastAllocated - closedThrough > MissionRewardLimits.OPEN_SLOTS) {
            throw new IllegalArgumentException("Invalid bounded sequence frontier");
        }
        this.slots = List.copyOf(slots);
        // Each allocated but unclosed sequence must have exactly one slot, so no gap can hide a
        // sequence.
        if (this.slots.size() != lastAllocated - closedThrough) {
            throw new IllegalArgumentException("Missing sequence or tombstone");
        }
        var missions = new HashSet<UUID>();
        int selected = 0;
        for (int index = 0; index < this.slots.size(); index++) {
            MissionRewardReceipt slot = this.slots.get(index);
            MissionRewardReceipt.Key key = slot.key();
            // Slot index 0 must carry sequence closedThrough+1, index 1 the next one, and no
            // mission may appear twice among open slots.
            if (!player.equals(key.player()) || !epoch.equals(key.epoch())
                    || key.sequence() != closedThrough + index + 1L
                    || !missions.add(key.mission())) {
                throw new IllegalArgumentException("Wrong owner, sequence or duplicate open mission");
            }
            // Only the front slot may already hold a selected payload, since selection is allowed
            // only at the frontier.
            if (slot.payload().isPresent()) {
                selected++;
                if (index != 0) {
                    throw new IllegalArgumentException("Following slot cannot already be selected");
                }
            }
        }
        // A second receipt may exist only after the first has a payload, matching the check in
        // accept.
        if (this.slots.size() == MissionRewardLimits.OPEN_SLOTS && this.slots.getFirst().payload().isEmpty()) {
            throw new IllegalArgumentException("Two active missions cannot share the receipt frontier");
        }
        // A terminal front would have been closed by change, so keeping one here would be a second
        // encoding of the same state.
        if (selected > 1 || !this.slots.isEmpty() && this.slots.getFirst().terminal()) {
            throw new IllegalArgumentException("Noncanonical receipt frontier");
        }
        // An APPLYING receipt must still be lockable through lockUncertain, which goes through
        // change and needs one more revision.
        if (revision == Long.MAX_VALUE && this.slots.stream()
                .anyMatch(slot -> slot.physicalState() == MissionRewardReceipt.PhysicalState.APPLYING)) {
            throw new IllegalArgumentException("Applying receipt requires a remaining book revision");
        }
        // The book revision must cover allocations, closures and every open receipt's revision.
        long remaining = subtractRevisionBudget(revision, lastAllocated);
        remaining = subtractRevisionBudget(remaining, closedThrough);
        for (MissionRewardReceipt slot : this.slots) {
            remaining = subtractRevisionBudget(remaining, slot.revision());
        }
        // Before anything has closed, the revision must match that count exactly.
        if (closedThrough == 0L && remaining != 0L) {
            throw new IllegalArgumentException("Book revision contains changes without an allocated receipt");
        }
        this.revision = revision;
        this.closedThrough = closedThrough;
        this.lastAllocated = lastAllocated;
    }

    public static PlayerMissionRewardBook verifiedEmpty(UUID player, UUID epoch) {
        // All counters are zero and no slot is open, so the exact budget check leaves 0.
        return new PlayerMissionRewardBook(player, epoch, 0L, 0L, 0L, List.of());
    }

    public static PlayerMissionRewardBook verifiedPreEnrollment(
            UUID player, UUID epoch, MissionPreEnrollment source) {
        Objects.requireNonNull(source);
        // A completed adoption has nothing open to carry over, so it cannot become the first open
        // receipt.
        if (source.complete()) {
            throw new IllegalArgumentException("Cannot import a completed adoption");
        }
        MissionRewardReceipt.Key key = new MissionRewardReceipt.Key(player, epoch, 1L, source.mission());
        MissionRewardReceipt receipt = MissionRewardReceipt.accepted(key, source.binding());
        if (source.existingOffer().isPresent()) {
            // An existing offer is applied to the fresh receipt at its receipt revision 0, so the
            // imported receipt starts already readied.
            receipt = receipt.ready(0L, source.existingOffer().orElseThrow());
        }
        PlayerMissionRewardBook result = new PlayerMissionRewardBook(
                player, epoch, 1L + receipt.revision(), 0L, 1L, List.of(receipt));
        // The finished book is handed back to the source for its own check before it is returned.
        source.validate(result);
        return result;
    }

    /** Restores a book from durable state, validating it like a snapshot. */
    public static PlayerMissionRewardBook restoreVerified(
            UUID player, UUID epoch, long revision, long closedThrough, long lastAllocated,
            List<MissionRewardReceipt> slots) {
        Objects.requireNonNull(slots);
        // The slot count is checked before each receipt is converted to a snapshot, so an
        // oversized list fails early.
        if (slots.size() > MissionRewardLimits.OPEN_SLOTS) {
            throw new IllegalArgumentException("Too many receipt slots");
        }
        return restore(new Snapshot(MissionRewardLimits.SCHEMA, player, epoch, revision, closedThrough,
                lastAllocated, slots.stream().map(MissionRewardReceipt::snapshot).toList()));
    }

    /**
     * Subtracts one part of the revision budget; for example available 3 and required 1 gives 2,
     * while a negative requirement or one larger than what is left throws.
     */
    private static long subtractRevisionBudget(long available, long required) {
        if (required < 0 || available < required) {
            throw new IllegalArgumentException("Book revision is below the minimum transition count");
        }
        return available - required;
    }

    public UUID player() { return player; }
    public UUID epoch() { return epoch; }
    public long revision() { return revision; }
    public long closedThrough() { return closedThrough; }
    public long lastAllocated() { return lastAllocated; }
    public List<MissionRewardReceipt> slots() { return slots; }

    /**
     * Looks up an open receipt by key; the sequence must lie inside the open window, and the
     * stored key must match in full.
     */
    public MissionRewardReceipt receipt(MissionRewardReceipt.Key key) {
        Objects.requireNonNull(key);
        if (!player.equals(key.player()) || !epoch.equals(key.epoch())) {
            throw new IllegalStateException("Wrong receipt owner or epoch");
        }
        if (key.sequence() <= closedThrough) {
            throw new IllegalStateException("Closed sequence cannot be paid again");
        }
        if (key.sequence() > lastAllocated) {
            throw new IllegalStateException("Sequence was never accepted");
        }
        // The index is sequence minus closedThrough minus one, so with closedThrough 4 sequence 6
        // reads index 1; the window bounds keep it at 0 or 1.
        MissionRewardReceipt slot = slots.get((int) (key.sequence() - closedThrough - 1L));
        if (!slot.key().equals(key)) {
            throw new IllegalStateException("Mission was relabeled on an existing sequence");
        }
        return slot;
    }

    /**
     * Opens a new receipt at sequence lastAllocated+1; allocation and revision both rise by one,
     * so the revision budget stays balanced.
     */
    public PlayerMissionRewardBook accept(long expected, UUID mission,
                                          MissionRewardReceipt.Binding binding) {
        MissionRewardLimits.expectedRevision(revision, expected);
        Objects.requireNonNull(mission);
        Objects.requireNonNull(binding);
        if (slots.size() == MissionRewardLimits.OPEN_SLOTS) {
            throw new IllegalStateException("Receipt capacity exhausted");
        }
        // While the first receipt has no payload its mission is still active, so a second one
        // cannot start.
        if (!slots.isEmpty() && slots.getFirst().payload().isEmpty()) {
            throw new IllegalStateException(
                    "Earlier mission is still active; only a selected reward may retain the first slot");
        }
        if (slots.stream().anyMatch(slot -> slot.key().mission().equals(mission))) {
            throw new IllegalStateException("Mission already has an unresolved sequence");
        }
        long sequence = Math.incrementExact(lastAllocated);
        long next = MissionRewardLimits.nextRevision(revision);
        var values = new ArrayList<>(slots);
        values.add(MissionRewardReceipt.accepted(
                new MissionRewardReceipt.Key(player, epoch, sequence, mission), binding));
        return new PlayerMissionRewardBook(player, epoch, next, closedThrough, sequence, values);
    }

    public PlayerMissionRewardBook ready(long expected, MissionRewardReceipt.Key key,
                                         long receiptRevision, MissionRewardReceipt.Offer offer) {
        return change(expected, key, slot -> slot.ready(receiptRevision, offer));
    }

    public PlayerMissionRewardBook select(long expected, MissionRewardReceipt.Key key,
                                          long receiptRevision, int option,
                                          MissionRewardReceipt.FrozenStack item,
                                          MissionRewardReceipt.FrozenStack money) {
        // The overload without an extra reward passes option -1 and a null extra item.
        return select(expected, key, receiptRevision, option, item, money, -1, null);
    }

    public PlayerMissionRewardBook select(long expected, MissionRewardReceipt.Key key,
                                          long receiptRevision, int option,
                                          MissionRewardReceipt.FrozenStack item,
                                          MissionRewardReceipt.FrozenStack money,
                                          int extraOption, MissionRewardReceipt.FrozenStack extraItem) {
        // The key is validated first, so the frontier test below compares a sequence that is known
        // to be open.
        receipt(key);
        // Only the front receipt may select, so rewards are chosen in sequence order.
        if (key.sequence() != closedThrough + 1L) {
            throw new IllegalStateException("Earlier reward must close before selection");
        }
        return change(expected, key,
                slot -> slot.select(receiptRevision, option, item, money, extraOption, extraItem));
    }

    public PlayerMissionRewardBook abort(long expected, MissionRewardReceipt.Key key, long receiptRevision) {
        return change(expected, key, slot -> slot.abort(receiptRevision));
    }

    public PlayerMissionRewardBook reserveXp(long expected, MissionRewardReceipt.Key key,
                                             long receiptRevision, long ownerRevision) {
        return change(expected, key, slot -> slot.reserveXp(receiptRevision, ownerRevision));
    }

    public PlayerMissionRewardBook recordXp(long expected, MissionRewardReceipt.Key key,
                                            long receiptRevision,
                                            MissionRewardReceipt.XpCompletion completion) {
        return change(expected, key, slot -> slot.recordXp(receiptRevision, completion));
    }

    public PlayerMissionRewardBook pendingCapacity(long expected, MissionRewardReceipt.Key key,
                                                   long receiptRevision) {
        return change(expected, key, slot -> slot.pendingCapacity(receiptRevision));
    }

    public PlayerMissionRewardBook beginPhysical(long expected, MissionRewardReceipt.Key key,
                                                 long receiptRevision) {
        // Starting physical delivery needs room for this step and one later completion or lock, so
        // two increments are tested before any change.
        requireCompletionRevisionRoom();
        return change(expected, key, slot -> slot.beginPhysical(receiptRevision));
    }

    public PlayerMissionRewardBook beginPhysical(long expected, MissionRewardReceipt.Key key,
                                                 long receiptRevision,
                                                 MissionPhysicalProgress.Channel channel) {
        requireCompletionRevisionRoom();
        return change(expected, key, slot -> slot.beginPhysical(receiptRevision, channel));
    }

    public PlayerMissionRewardBook recordPhysical(long expected, MissionRewardReceipt.Key key,
                                                  long receiptRevision,
                                                  MissionPhysicalProgress.Completion completion) {
        return change(expected, key, slot -> slot.recordPhysical(receiptRevision, completion));
    }

    public PlayerMissionRewardBook delivered(long expected, MissionRewardReceipt.Key key,
                                             long receiptRevision, MissionRewardLimits.Bytes payloadDigest) {
        return change(expected, key, slot -> slot.delivered(receiptRevision, key, payloadDigest));
    }

    public PlayerMissionRewardBook lockUncertain(long expected, MissionRewardReceipt.Key key,
                                                 long receiptRevision) {
        return change(expected, key, slot -> slot.lockUncertain(receiptRevision));
    }

    public PlayerMissionRewardBook project(long expected, MissionRewardReceipt.Key key,
                                           long receiptRevision,
                                           MissionRewardReceipt.ProjectionCompletion completion) {
        return change(expected, key, slot -> slot.project(receiptRevision, completion));
    }

    /**
     * Locks the front receipt as uncertain when it was left APPLYING, using that receipt's current
     * revision; otherwise returns this same book without raising the revision.
     */
    public PlayerMissionRewardBook holdInterruptedPhysical(long expected) {
        MissionRewardLimits.expectedRevision(revision, expected);
        if (!slots.isEmpty()
                && slots.getFirst().physicalState() == MissionRewardReceipt.PhysicalState.APPLYING) {
            MissionRewardReceipt head = slots.getFirst();
            return lockUncertain(expected, head.key(), head.revision());
        }
        return this;
    }

    private void requireCompletionRevisionRoom() {
        // The result is discarded; the call exists only for the ArithmeticException thrown when
        // the revision cannot rise twice.
        MissionRewardLimits.nextRevision(MissionRewardLimits.nextRevision(revision));
    }

    /**
     * Shared path for receipt transitions: checks the expected book revision, validates the key
     * through receipt, and applies the edit to that slot.
     */
    private PlayerMissionRewardBook change(long expected, MissionRewardReceipt.Key key,
                                           UnaryOperator<MissionRewardReceipt> edit) {
        MissionRewardLimits.expectedRevision(revision, expected);
        MissionRewardReceipt current = receipt(key);
        MissionRewardReceipt next = edit.apply(current);
        // A receipt that returns itself made no change, so the book keeps its revision and a
        // repeated call is a no-op.
        if (next == current) {
            return this;
        }
        long nextRevision = MissionRewardLimits.nextRevision(revision);
        var values = new ArrayList<>(slots);
        values.set((int) (key.sequence() - closedThrough - 1L), next);
        long closed = closedThrough;
        // Terminal receipts at the front are closed and dropped from the open slots.
        while (!values.isEmpty() && values.getFirst().terminal()) {
            // closedThrough becomes the last dropped sequence; if the front at sequence 5 turns
            // terminal while 6 is still open, closed becomes 5 and 6 moves to index 0.
            closed = values.removeFirst().key().sequence();
        }
        // lastAllocated is unchanged, so the constructor rechecks the new window and budget
        // against the dropped slots.
        return new PlayerMissionRewardBook(player, epoch, nextRevision, closed, lastAllocated, values);
    }
}
