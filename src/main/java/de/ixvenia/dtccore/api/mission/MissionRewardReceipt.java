/*
 * Models one player's mission reward as an immutable receipt that moves through a fixed order of
 * stages: accepted, offer frozen, choice selected, XP reserved and then recorded, physical items
 * paid per channel, and finally three projections recorded before the receipt closes. Each
 * transition method takes the revision the caller last saw and checks it. It then returns either
 * the same instance for an exact replay or a new receipt built by next with an advanced revision,
 * so callers must keep the returned object. A Snapshot captures the full state for storage.
 * restore rebuilds a receipt, works out from its evidence which revision it must have reached, and
 * rejects any combination the transitions could not produce. Payload digests tie the XP, physical
 * and projection proofs to one exact selected reward.
 */
package de.ixvenia.dtccore.api.mission;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class MissionRewardReceipt {
    /**
     * ABORTED and PROJECTED_CLOSED are the stages terminal() reports. LOCKED_UNCERTAIN can be
     * entered from any non-terminal stage, and no transition in this class leads out of it.
     */
    public enum Stage { ACCEPTED, REWARD_READY, SELECTED, ABORTED, PROJECTED_CLOSED, LOCKED_UNCERTAIN }
    /**
     * RESERVED and LOCKED_UNCERTAIN carry an owner revision but no completion. APPLIED and AT_CAP
     * are the paid states, and only they unlock physical delivery.
     */
    public enum XpState { NOT_RESERVED, RESERVED, APPLIED, AT_CAP, LOCKED_UNCERTAIN }
    /**
     * APPLYING means one attempt is open in the physical progress. PENDING_CAPACITY is set before
     * any attempt or after a partial completion. LOCKED_UNCERTAIN replaces APPLYING when the
     * receipt is locked during an open attempt.
     */
    public enum PhysicalState { NOT_ATTEMPTED, PENDING_CAPACITY, APPLYING, DELIVERED, LOCKED_UNCERTAIN }
    /**
     * All three must be recorded, and only after physical delivery, for the receipt to reach
     * PROJECTED_CLOSED.
     */
    public enum Projection { MISSION_HISTORY, LOOT_SEAL, TIER_PROGRESS }
    public enum MissionKind { FETCH_SUPPLIES, FETCH_MEDICAL, FETCH_TOOLS, CLEAR, CLEAR_AND_FETCH, GENERATOR_AND_CLEAR, OPEN_TRADE_ROUTE, BURIED_SUPPLIES }
    public enum Eligibility { ELIGIBLE, INELIGIBLE }

    public record Key(UUID player, UUID epoch, long sequence, UUID mission) {
        public Key {
            Objects.requireNonNull(player); Objects.requireNonNull(epoch); Objects.requireNonNull(mission);
            if (sequence < 1) throw new IllegalArgumentException("Sequence must be positive");
        }
    }

    public record Binding(UUID trader, UUID settlement, UUID poi, MissionKind kind, int tier, int contract,
                          long missionRevision, MissionRewardLimits.Bytes sourceMissionDigest) {
        public Binding {
            Objects.requireNonNull(trader); Objects.requireNonNull(settlement); Objects.requireNonNull(poi); Objects.requireNonNull(kind);
            MissionRewardLimits.digest(sourceMissionDigest);
            // Tier is held to 1 through 6, the same range TierIntent enforces. The contract number
            // must equal MissionRewardLimits.MISSION_CONTRACT exactly, so a binding under any
            // other contract value cannot be built or restored.
            if (tier < 1 || tier > 6 || contract != MissionRewardLimits.MISSION_CONTRACT || missionRevision < 1) throw new IllegalArgumentException("Invalid mission binding");
        }
    }

    public record FrozenStack(String itemId, MissionRewardLimits.Bytes components) {
        public FrozenStack {
            MissionRewardLimits.resourceId(itemId); Objects.requireNonNull(components);
            // The size bound runs on every construction, including stacks carried inside restored
            // snapshots.
            if (components.size() > MissionRewardLimits.MAX_COMPONENT_BYTES)
                throw new IllegalArgumentException("Reward components exceed new receipt bound");
        }
    }

    public record XpTerms(String profileId, long profileRevision, long baseXp, int bonusPercent) {
        public XpTerms {
            MissionRewardLimits.resourceId(profileId);
            if (profileRevision < 1 || baseXp < 0 || baseXp > MissionRewardLimits.MAX_BASE_XP
                    || bonusPercent < 0 || bonusPercent > 50) {
                throw new IllegalArgumentException("Invalid frozen character XP terms");
            }
        }

        public long totalXp() {
            // The bonus is added with integer division, so it rounds down. For example, 200 XP at
            // 25 percent gives 200 + 5000/100 = 250, while 7 XP at 10 percent gives 7 + 70/100 =
            // 7.
            return baseXp + baseXp * bonusPercent / 100;
        }
    }

    public record TierIntent(Eligibility eligibility, int tier, int threshold, long beforeRevision) {
        public TierIntent {
            Objects.requireNonNull(eligibility);
            if (tier < 1 || tier > 6 || threshold < 1 || beforeRevision < 0) {
                throw new IllegalArgumentException("Invalid frozen tier intent");
            }
        }
    }

    public record ContractTerms(int baseMoney, int rank) {
        public ContractTerms {
            if (baseMoney < 1 || baseMoney > MissionRewardLimits.MAX_BASE_MONEY || rank < 0 || rank > 5) {
                throw new IllegalArgumentException("Invalid contract reward terms");
            }
            // The long cast keeps baseMoney times the rank bonus from overflowing int before the
            // bound check. Each rank step adds 5 percent of the base.
            if (baseMoney + (long) baseMoney * (rank * 5) / 100L > MissionRewardLimits.MAX_NEW_MONEY) {
                throw new IllegalArgumentException("Contract money exceeds receipt bound");
            }
        }

        /**
         * For example, base 100 at rank 3 gives 100 + 100*15/100 = 115, and at rank 5 it gives
         * 125. The constructor has already checked this same sum against MAX_NEW_MONEY.
         */
        public int money() { return baseMoney + (int) ((long) baseMoney * (rank * 5) / 100L); }
        /**
         * Only the top rank grants a second reward pick, and Payload then requires that pick.
         */
        public int choiceCount() { return rank == 5 ? 2 : 1; }
    }

    public record Offer(List<String> choices, int money, String profileId, long profileRevision, XpTerms xp,
                        TierIntent tierIntent, ContractTerms contract) {
        /**
         * Builds rank-0 terms from the given money, so the money is taken as the base amount and
         * the mismatch check in the canonical constructor cannot fail for this form.
         */
        public Offer(List<String> choices, int money, String profileId, long profileRevision, XpTerms xp,
                     TierIntent tierIntent) {
            this(choices, money, profileId, profileRevision, xp, tierIntent,
                    new ContractTerms(money, 0));
        }

        public Offer {
            // List.copyOf makes the list unmodifiable and rejects null elements before the count
            // and distinctness checks run.
            choices = List.copyOf(choices);
            // The set comparison catches duplicates. For example, five ids with one repeated give
            // a set of four, which fails.
            if (choices.size() != MissionRewardLimits.CHOICES || new HashSet<>(choices).size() != choices.size())
                throw new IllegalArgumentException("Exactly five distinct reward choices required");
            choices.forEach(MissionRewardLimits::resourceId);
            MissionRewardLimits.resourceId(profileId);
            Objects.requireNonNull(xp); Objects.requireNonNull(tierIntent); Objects.requireNonNull(contract);
            // Money must equal what the contract terms compute, so the stored money and the terms
            // cannot drift apart in any copy.
            if (money != contract.money()) {
                throw new IllegalArgumentException("Contract money mismatch");
            }
            if (money <= 0 || money > MissionRewardLimits.MAX_NEW_MONEY || profileRevision < 1)
                throw new IllegalArgumentException("Invalid new reward offer");
        }

        /**
         * A rank can be applied only once, and only to rank-0 terms. The new money is recomputed
         * from the base, so base 100 with rank 2 becomes 110. Calling this on an offer that
         * already has a rank throws, even when the same rank is passed.
         */
        public Offer withContractRank(int rank) {
            if (contract.rank() != 0) {
                throw new IllegalStateException("Reward terms are already frozen");
            }
            ContractTerms terms = new ContractTerms(contract.baseMoney(), rank);
            return new Offer(choices, terms.money(), profileId, profileRevision, xp,
                    tierIntent, terms);
        }

        public int choiceCount() { return contract.choiceCount(); }
        public int baseMoney() { return contract.baseMoney(); }
    }

    public record Payload(Key key, Binding binding, Offer offer, int choice, FrozenStack item,
                          FrozenStack currency, int extraChoice, FrozenStack extraItem) {

        /**
         * Single-pick form. The -1 and null mark the absent second pick, which the canonical
         * constructor requires exactly when choiceCount is 1.
         */
        public Payload(Key key, Binding binding, Offer offer, int choice, FrozenStack item,
                       FrozenStack currency) {
            this(key, binding, offer, choice, item, currency, -1, null);
        }

        public Payload {
            Objects.requireNonNull(key); Objects.requireNonNull(binding); Objects.requireNonNull(offer);
            Objects.requireNonNull(item); Objects.requireNonNull(currency);
            // The chosen index must point at the item's id in the frozen offer, the currency stack
            // must carry the money id, and the binding's tier must match the offer's tier intent.
            if (choice < 0 || choice >= offer.choices().size() || !offer.choices().get(choice).equals(item.itemId())
                    || !MissionRewardLimits.MONEY_ID.equals(currency.itemId()) || binding.tier() != offer.tierIntent().tier()) {
                throw new IllegalArgumentException("Selected payload differs from frozen offer");
            }
            // Rank-5 offers need a second index in range, different from the first, whose id
            // matches extraItem. For every other rank, both extra fields must hold their absent
            // values.
            if (offer.choiceCount() == 1) {
                if (extraChoice != -1 || extraItem != null) {
                    throw new IllegalArgumentException("Unexpected second choice");
                }
            } else if (extraChoice < 0 || extraChoice >= MissionRewardLimits.CHOICES || extraChoice == choice
                    || extraItem == null
                    || !offer.choices().get(extraChoice).equals(extraItem.itemId())) {
                throw new IllegalArgumentException("Two distinct frozen reward choices are required");
            }
        }

        /**
         * Hashes a fixed field order with SHA-256, and the digest is recomputed on every call
         * rather than cached. Changing the order or encoding changes every digest, so stored XP,
         * physical and projection proofs would no longer match and validateRestored would reject
         * them.
         */
        public MissionRewardLimits.Bytes digest() {
            return MissionRewardLimits.sha256(out -> {
                // Rank-0 payloads keep the V1 tag and skip the contract tail below, so their
                // digest does not depend on rank or extra fields. Ranked payloads use the V2 tag.
                MissionRewardLimits.text(out, offer.contract().rank() == 0
                        ? "DTC_MISSION_REWARD_PAYLOAD_V1"
                        : "DTC_MISSION_REWARD_PAYLOAD_V2");
                MissionRewardLimits.uuid(out, key.player()); MissionRewardLimits.uuid(out, key.epoch());
                out.writeLong(key.sequence()); MissionRewardLimits.uuid(out, key.mission());
                MissionRewardLimits.uuid(out, binding.trader()); MissionRewardLimits.uuid(out, binding.settlement());
                MissionRewardLimits.uuid(out, binding.poi()); MissionRewardLimits.text(out, binding.kind().name());
                out.writeInt(binding.tier()); out.writeInt(binding.contract()); out.writeLong(binding.missionRevision());
                MissionRewardLimits.bytes(out, binding.sourceMissionDigest());
                out.writeInt(offer.choices().size());
                for (String id : offer.choices()) MissionRewardLimits.text(out, id);
                out.writeInt(offer.money()); MissionRewardLimits.text(out, offer.profileId()); out.writeLong(offer.profileRevision());
                XpTerms xp = offer.xp();
                MissionRewardLimits.text(out, xp.profileId()); out.writeLong(xp.profileRevision());
                out.writeLong(xp.baseXp()); out.writeInt(xp.bonusPercent());
                TierIntent tier = offer.tierIntent();
                MissionRewardLimits.text(out, tier.eligibility().name()); out.writeInt(tier.tier());
                out.writeInt(tier.threshold()); out.writeLong(tier.beforeRevision());
                // The choice index is followed by a constant 1, and then the selected item's id
                // and components.
                out.writeInt(choice); out.writeInt(1);
                MissionRewardLimits.text(out, item.itemId()); MissionRewardLimits.bytes(out, item.components());
                MissionRewardLimits.text(out, currency.itemId());
                MissionRewardLimits.bytes(out, currency.components());
                // This tail is written only for ranked offers: base money, rank and extra index.
                // The extra item's fields follow only when one exists, marked by a 1. A payload at
                // rank 1 to 4 therefore writes -1 and stops.
                if (offer.contract().rank() != 0) {
                    out.writeInt(offer.baseMoney());
                    out.writeInt(offer.contract().rank());
                    out.writeInt(extraChoice);
                    if (extraItem != null) {
                        out.writeInt(1);
                        MissionRewardLimits.text(out, extraItem.itemId());
                        MissionRewardLimits.bytes(out, extraItem.components());
                    }
                }
            });
        }
    }

    public record XpCompletion(Key key, MissionRewardLimits.Bytes payloadDigest, long beforeRevision,
                               long afterRevision, XpState outcome, long acceptedXp) {
        public XpCompletion {
            Objects.requireNonNull(key); MissionRewardLimits.digest(payloadDigest);
            // afterRevision must be exactly beforeRevision + 1, and Long.MAX_VALUE is excluded as
            // a before value so that sum cannot overflow. AT_CAP must carry zero accepted XP and
            // APPLIED a positive amount. No other outcome is accepted.
            if (beforeRevision < 0 || beforeRevision == Long.MAX_VALUE
                    || afterRevision != beforeRevision + 1
                    || (outcome != XpState.APPLIED && outcome != XpState.AT_CAP)
                    || (outcome == XpState.AT_CAP ? acceptedXp != 0 : acceptedXp <= 0)) {
                throw new IllegalArgumentException("Invalid explicit mission XP completion");
            }
        }
    }

    public record ProjectionCompletion(Key key, MissionRewardLimits.Bytes payloadDigest, Projection projection,
                                       long revision) {
        public ProjectionCompletion {
            Objects.requireNonNull(key); MissionRewardLimits.digest(payloadDigest); Objects.requireNonNull(projection);
            // Only a non-negative revision is required. It is not compared with the receipt's own
            // revision.
            if (revision < 0) throw new IllegalArgumentException("Negative projection revision");
        }
    }

    public record Snapshot(Key key, Binding binding, long revision, Stage stage, Offer offer, Payload payload,
                           XpState xp, long reservedOwnerRevision, XpCompletion xpCompletion, PhysicalState physical,
                           MissionPhysicalProgress.Snapshot physicalProgress,
                           Map<Projection, ProjectionCompletion> projections) {
        public Snapshot {
            Objects.requireNonNull(key); Objects.requireNonNull(binding); Objects.requireNonNull(stage);
            Objects.requireNonNull(xp); Objects.requireNonNull(physical); Objects.requireNonNull(projections);
            // There can be at most one entry per Projection value. The map is then copied, so
            // later changes to the caller's map do not reach the snapshot, and Map.copyOf also
            // rejects null keys or values.
            if (projections.size() > Projection.values().length) {
                throw new IllegalArgumentException("Too many projection receipts");
            }
            projections = Map.copyOf(projections);
        }
    }

    public Snapshot snapshot() {
        // Physical progress is captured through its own snapshot. The projection map is already an
        // unmodifiable copy made in the constructor.
        return new Snapshot(key, binding, revision, stage, offer, payload, xp, reservedOwnerRevision,
                xpCompletion, physical, physicalProgress == null ? null : physicalProgress.snapshot(),
                projections);
    }

    /**
     * Restoring goes through the private constructor and then validateRestored. A stored state is
     * accepted only if the transition methods could have produced it with exactly that revision.
     */
    public static MissionRewardReceipt restore(Snapshot snapshot) {
        Objects.requireNonNull(snapshot);
        MissionPhysicalProgress progress = snapshot.physicalProgress() == null ? null
                : MissionPhysicalProgress.restore(snapshot.physicalProgress());
        MissionRewardReceipt result = new MissionRewardReceipt(snapshot.key(), snapshot.binding(),
                snapshot.revision(), snapshot.stage(), snapshot.offer(), snapshot.payload(), snapshot.xp(),
                snapshot.reservedOwnerRevision(), snapshot.xpCompletion(), snapshot.physical(),
                snapshot.projections(), progress);
        result.validateRestored();
        return result;
    }

    /**
     * Revision accounting starts at 0 for accepted and counts each transition as one step. The
     * expected revision is derived from the evidence present and passed to expectRevision as a
     * base plus a count of later steps.
     */
    private void validateRestored() {
        if (revision < 0) {
            throw new IllegalArgumentException("Negative receipt revision");
        }
        if (offer != null && offer.tierIntent().tier() != binding.tier()) {
            throw new IllegalArgumentException("Offer tier differs from bound mission");
        }
        // Before selection no reward effect may exist: XP is unreserved with owner revision -1, no
        // physical progress or attempt exists, and there are no projections.
        if (payload == null) {
            if (physicalProgress != null || xp != XpState.NOT_RESERVED || reservedOwnerRevision != -1
                    || xpCompletion != null || physical != PhysicalState.NOT_ATTEMPTED
                    || !projections.isEmpty()) {
                throw new IllegalArgumentException("Unselected receipt contains reward effects");
            }
            switch (stage) {
                case ACCEPTED -> {
                    if (offer != null) throw new IllegalArgumentException("Accepted already has offer");
                    expectRevision(0, 0);
                }
                case REWARD_READY -> {
                    if (offer == null) throw new IllegalArgumentException("Ready lacks offer");
                    expectRevision(1, 0);
                }
                // Aborting or locking adds one step to the stage it left. From ACCEPTED (0) that
                // gives 1, and from REWARD_READY (1) it gives 2.
                case ABORTED, LOCKED_UNCERTAIN -> expectRevision(offer == null ? 1 : 2, 0);
                // SELECTED and PROJECTED_CLOSED cannot exist without a payload.
                default -> throw new IllegalArgumentException("Selected stage lacks payload");
            }
            return;
        }
        // A selected receipt must embed the same key, binding and offer. Its progress totals must
        // mirror the offer: the money total equals the offer's money, and the extra item total is
        // 0 for one pick or 1 for two.
        if (offer == null || !payload.key().equals(key) || !payload.binding().equals(binding)
                || !payload.offer().equals(offer) || physicalProgress == null
                || physicalProgress.moneyTotal() != offer.money()
                || physicalProgress.extraItemTotal() != offer.choiceCount() - 1) {
            throw new IllegalArgumentException("Payload/progress disagrees with frozen receipt");
        }
        if (stage != Stage.SELECTED && stage != Stage.PROJECTED_CLOSED
                && stage != Stage.LOCKED_UNCERTAIN) {
            throw new IllegalArgumentException("Selected payload is in an unselected stage");
        }

        // xpSteps counts XP transitions after selection: one once reserveXp has run, two once
        // recordXp has also run.
        int xpSteps;
        switch (xp) {
            case NOT_RESERVED -> {
                if (reservedOwnerRevision != -1 || xpCompletion != null) {
                    throw new IllegalArgumentException("Unreserved XP contains evidence");
                }
                xpSteps = 0;
            }
            case RESERVED, LOCKED_UNCERTAIN -> {
                if (reservedOwnerRevision < 0 || reservedOwnerRevision == Long.MAX_VALUE
                        || xpCompletion != null
                        || ((xp == XpState.LOCKED_UNCERTAIN) != (stage == Stage.LOCKED_UNCERTAIN))) {
                    throw new IllegalArgumentException("Reserved/uncertain XP combination is invalid");
                }
                xpSteps = 1;
            }
            case APPLIED, AT_CAP -> {
                // A paid XP state must have a completion whose outcome, before revision, key and
                // payload digest all match. Its accepted XP must not exceed the offer's totalXp.
                if (reservedOwnerRevision < 0 || reservedOwnerRevision == Long.MAX_VALUE
                        || xpCompletion == null || xpCompletion.outcome() != xp
                        || xpCompletion.beforeRevision() != reservedOwnerRevision
                        || !xpCompletion.key().equals(key)
                        || !xpCompletion.payloadDigest().equals(payload.digest())
                        || xpCompletion.acceptedXp() > offer.xp().totalXp()) {
                    throw new IllegalArgumentException("Terminal XP does not match the reservation and payload");
                }
                xpSteps = 2;
            }
            default -> throw new IllegalArgumentException("Unknown XP state");
        }
        // lockedStep adds the single transition lockUncertain spends, whichever selected stage the
        // lock came from.
        int lockedStep = stage == Stage.LOCKED_UNCERTAIN ? 1 : 0;
        boolean paid = xp == XpState.APPLIED || xp == XpState.AT_CAP;
        // Physical transitions all pass through requirePaidXp, so any physical state other than
        // NOT_ATTEMPTED implies APPLIED or AT_CAP.
        if (physical != PhysicalState.NOT_ATTEMPTED && !paid) {
            throw new IllegalArgumentException("Physical effects precede explicit terminal XP");
        }

        for (Map.Entry<Projection, ProjectionCompletion> entry : projections.entrySet()) {
            ProjectionCompletion proof = entry.getValue();
            if (entry.getKey() != proof.projection() || !proof.key().equals(key)
                    || !proof.payloadDigest().equals(payload.digest())) {
                throw new IllegalArgumentException("Projection proof is bound to another payload");
            }
        }
        // Two rules apply. Projections may exist only after DELIVERED, and the stage is
        // PROJECTED_CLOSED exactly when all three are present. Because != binds tighter than ||,
        // the second half compares the two booleans.
        if ((!projections.isEmpty() && physical != PhysicalState.DELIVERED)
                || (stage == Stage.PROJECTED_CLOSED)
                        != (projections.size() == Projection.values().length)) {
            throw new IllegalArgumentException("Projection/stage completion mismatch");
        }

        // Both the open attempt and the last finished one must belong to this key and this payload
        // digest.
        MissionPhysicalProgress.Attempt current = physicalProgress.inFlight().orElse(null);
        MissionPhysicalProgress.Completion last = physicalProgress.lastCompletion().orElse(null);
        if (current != null) validateAttemptBinding(current);
        if (last != null) validateAttemptBinding(last.attempt());
        switch (physical) {
            case NOT_ATTEMPTED -> {
                if (current != null || last != null || physicalProgress.moneyDelivered() != 0
                        || physicalProgress.itemDelivered() != 0
                        || physicalProgress.extraItemDelivered() != 0) {
                    throw new IllegalArgumentException("Unattempted state contains quantities or evidence");
                }
                // Selection happens at revision 2. For example, a receipt that was reserved and
                // then locked sits at 2 + 1 + 1 = 4.
                expectRevision(2, xpSteps + lockedStep);
            }
            case PENDING_CAPACITY -> {
                if (current != null || physicalProgress.complete()) {
                    throw new IllegalArgumentException("Pending state has an in-flight or fully delivered claim");
                }
                // With no prior attempt, the pending mark came from pendingCapacity after select
                // (2), reserve (3) and record (4), which gives 5. After a partial delivery, the
                // base is the attempt's start revision plus the recordPhysical step. A lock adds
                // one in both cases.
                expectRevision(last == null ? 5 : last.attempt().startedRevision(),
                        last == null ? lockedStep : 1 + lockedStep);
            }
            case APPLYING -> {
                if (stage != Stage.SELECTED || current == null || physicalProgress.complete()) {
                    throw new IllegalArgumentException("Applying state lacks its exact open attempt");
                }
                // beginPhysical stamps the attempt with the revision of the receipt it returns, so
                // an open attempt must start at exactly the current revision. A locked receipt
                // never stays APPLYING.
                expectRevision(current.startedRevision(), 0);
            }
            case DELIVERED -> {
                if (current != null || last == null || !physicalProgress.complete()) {
                    throw new IllegalArgumentException("Delivered state lacks its measured channel totals");
                }
                // One step counts for the completing recordPhysical, one per projection, and one
                // if locked. For example, an attempt started at 5 with all three projections gives
                // 5 + 1 + 3 = 9.
                expectRevision(last.attempt().startedRevision(), 1 + projections.size() + lockedStep);
            }
            case LOCKED_UNCERTAIN -> {
                if (stage != Stage.LOCKED_UNCERTAIN || current == null || physicalProgress.complete()) {
                    throw new IllegalArgumentException("Uncertain physical state lacks its held attempt");
                }
                // The held attempt started at the APPLYING revision, and the lock adds one step.
                expectRevision(current.startedRevision(), 1);
            }
        }
    }

    private void validateAttemptBinding(MissionPhysicalProgress.Attempt attempt) {
        if (!attempt.key().equals(key) || !attempt.payloadDigest().equals(payload.digest())) {
            throw new IllegalArgumentException("Physical attempt belongs to another receipt payload");
        }
    }

    /**
     * The guards keep base + extra from overflowing long before the comparison is made.
     */
    private void expectRevision(long base, int extra) {
        if (base < 0 || extra < 0 || base > Long.MAX_VALUE - extra
                || revision != base + extra) {
            throw new IllegalArgumentException(
                    "Receipt revision does not match its reachable evidence state");
        }
    }

    private final Key key; private final Binding binding; private final long revision; private final Stage stage;
    private final Offer offer; private final Payload payload; private final XpState xp;
    /**
     * reservedOwnerRevision is -1 until XP is reserved, and physicalProgress is null until select
     * creates it.
     */
    private final long reservedOwnerRevision; private final XpCompletion xpCompletion; private final PhysicalState physical;
    private final MissionPhysicalProgress physicalProgress;
    private final Map<Projection, ProjectionCompletion> projections;

    private MissionRewardReceipt(Key key, Binding binding, long revision, Stage stage, Offer offer, Payload payload,
                                 XpState xp, long reservedOwnerRevision, XpCompletion xpCompletion, PhysicalState physical,
                                 Map<Projection, ProjectionCompletion> projections,
                                 MissionPhysicalProgress physicalProgress) {
        this.key = key; this.binding = binding; this.revision = revision; this.stage = stage; this.offer = offer;
        this.payload = payload; this.xp = xp; this.reservedOwnerRevision = reservedOwnerRevision;
        this.xpCompletion = xpCompletion; this.physical = physical;
        // Map.copyOf gives an unmodifiable copy, so projections() can hand it out directly.
        this.projections = Map.copyOf(projections);
        this.physicalProgress = physicalProgress;
    }

    /**
     * This is the start of the lifecycle: revision 0, no offer, XP unreserved with owner revision
     * -1, no physical progress and no projections.
     */
    static MissionRewardReceipt accepted(Key key, Binding binding) {
        return new MissionRewardReceipt(Objects.requireNonNull(key), Objects.requireNonNull(binding),
                0L, Stage.ACCEPTED, null, null,
                XpState.NOT_RESERVED, -1, null, PhysicalState.NOT_ATTEMPTED, Map.of(), null);
    }

    public Key key() { return key; } public Binding binding() { return binding; } public long revision() { return revision; }
    public Stage stage() { return stage; } public Optional<Offer> offer() { return Optional.ofNullable(offer); }
    public Optional<Payload> payload() { return Optional.ofNullable(payload); }
    public XpState xpState() { return xp; }
    public Optional<XpCompletion> xpCompletion() { return Optional.ofNullable(xpCompletion); }
    public PhysicalState physicalState() { return physical; }
    public Optional<MissionPhysicalProgress> physicalProgress() {
        return Optional.ofNullable(physicalProgress);
    }
    public Map<Projection, ProjectionCompletion> projections() { return projections; }
    /**
     * LOCKED_UNCERTAIN is not counted as terminal here, though no transition leads out of it.
     */
    public boolean terminal() { return stage == Stage.ABORTED || stage == Stage.PROJECTED_CLOSED; }

    /**
     * The revision is checked first, so a replay must pass the receipt's current revision. An
     * equal offer replays and returns this, except once the receipt is aborted or locked. Any
     * different offer throws. Only an ACCEPTED receipt gains a first offer, and its tier intent
     * must match the binding.
     */
    MissionRewardReceipt ready(long expected, Offer nextOffer) {
        requireRevision(expected); Objects.requireNonNull(nextOffer);
        if (offer != null) {
            if (offer.equals(nextOffer) && stage != Stage.ABORTED && stage != Stage.LOCKED_UNCERTAIN) return this;
            throw new IllegalStateException("Reward offer conflict");
        }
        requireStage(Stage.ACCEPTED);
        if (nextOffer.tierIntent().tier() != binding.tier()) {
            throw new IllegalArgumentException("Tier intent mismatch");
        }
        return next(Stage.REWARD_READY, nextOffer, null, xp, -1, null, physical, projections);
    }

    MissionRewardReceipt select(long expected, int choice, FrozenStack item, FrozenStack currency) {
        return select(expected, choice, item, currency, -1, null);
    }

    /**
     * The payload is built before the replay check, so an invalid choice fails against the frozen
     * offer first. An identical earlier selection returns this unless the receipt is locked. A new
     * selection creates physical progress holding the offer's money and 0 or 1 extra items.
     */
    MissionRewardReceipt select(long expected, int choice, FrozenStack item, FrozenStack currency,
                                int extraChoice, FrozenStack extraItem) {
        requireRevision(expected); if (offer == null) throw new IllegalStateException("Reward is not ready");
        Payload selected = new Payload(key, binding, offer, choice, item, currency, extraChoice, extraItem);
        if (payload != null) {
            if (payload.equals(selected) && stage != Stage.LOCKED_UNCERTAIN) return this;
            throw new IllegalStateException("Reward selection conflict");
        }
        requireStage(Stage.REWARD_READY);
        return next(Stage.SELECTED, offer, selected, xp, -1, null, physical, projections,
                MissionPhysicalProgress.initial(offer.money(), offer.choiceCount() - 1));
    }

    /**
     * Only an unselected receipt can be discarded. Repeating the call on an aborted receipt
     * returns it unchanged, but a locked receipt cannot be aborted.
     */
    MissionRewardReceipt abort(long expected) {
        requireRevision(expected); if (stage == Stage.ABORTED) return this;
        if (stage != Stage.ACCEPTED && stage != Stage.REWARD_READY) {
            throw new IllegalStateException("Selected reward cannot be discarded");
        }
        return next(Stage.ABORTED, offer, null, xp, -1, null, physical, projections);
    }

    /**
     * Long.MAX_VALUE is refused because XpCompletion later needs before + 1 as its after revision.
     * Once XP is reserved, only the same owner revision replays. The stage check limits this to
     * SELECTED, so a locked reservation cannot be replayed.
     */
    MissionRewardReceipt reserveXp(long expected, long ownerRevision) {
        requireRevision(expected); requireStage(Stage.SELECTED);
        if (ownerRevision < 0 || ownerRevision == Long.MAX_VALUE) {
            throw new IllegalArgumentException("Owner revision exhausted");
        }
        if (xp != XpState.NOT_RESERVED) {
            if (reservedOwnerRevision == ownerRevision) return this;
            throw new IllegalStateException("Cannot rebase mission XP reservation");
        }
        return next(stage, offer, payload, XpState.RESERVED, ownerRevision, null, physical, projections);
    }

    /**
     * An equal completion replays and returns this. Otherwise the completion must match the
     * reservation's owner revision, the payload digest and the XP cap, and its outcome becomes the
     * new XP state.
     */
    MissionRewardReceipt recordXp(long expected, XpCompletion completion) {
        requireRevision(expected); requireStage(Stage.SELECTED);
        Objects.requireNonNull(completion);
        if (xpCompletion != null) {
            if (xpCompletion.equals(completion)) return this;
            throw new IllegalStateException("Mission XP completion conflict");
        }
        if (xp != XpState.RESERVED || !completion.key().equals(key)
                || !completion.payloadDigest().equals(payload.digest())
                || completion.beforeRevision() != reservedOwnerRevision
                || completion.acceptedXp() > offer.xp().totalXp()) {
            throw new IllegalStateException("Mission XP completion does not match reservation");
        }
        return next(stage, offer, payload, completion.outcome(), reservedOwnerRevision, completion,
                physical, projections);
    }

    /**
     * Marks the receipt as waiting for capacity before any attempt. Repeating the call replays,
     * but once an attempt has begun it cannot be reset.
     */
    MissionRewardReceipt pendingCapacity(long expected) {
        requireRevision(expected); requirePaidXp();
        if (physical == PhysicalState.PENDING_CAPACITY) return this;
        if (physical != PhysicalState.NOT_ATTEMPTED) {
            throw new IllegalStateException("Cannot reset physical receipt");
        }
        return next(stage, offer, payload, xp, reservedOwnerRevision, xpCompletion,
                PhysicalState.PENDING_CAPACITY, projections);
    }

    /**
     * Picks the first channel, in Channel declaration order, that still has a positive remaining
     * quantity, and throws when none does. The delegate repeats the revision and XP checks.
     */
    MissionRewardReceipt beginPhysical(long expected) {
        requireRevision(expected); requirePaidXp();
        for (MissionPhysicalProgress.Channel channel : MissionPhysicalProgress.Channel.values()) {
            if (physicalProgress.remaining(channel) > 0) return beginPhysical(expected, channel);
        }
        throw new IllegalStateException("All physical channels are complete");
    }

    /**
     * Only NOT_ATTEMPTED or PENDING_CAPACITY may start an attempt, so one attempt is open at a
     * time. The attempt is stamped with nextRevision(revision), the revision of the returned
     * receipt, which validateRestored relies on.
     */
    MissionRewardReceipt beginPhysical(long expected, MissionPhysicalProgress.Channel channel) {
        requireRevision(expected); requirePaidXp();
        if (physical != PhysicalState.NOT_ATTEMPTED && physical != PhysicalState.PENDING_CAPACITY) {
            throw new IllegalStateException("Physical payment already attempted");
        }
        MissionPhysicalProgress progress = physicalProgress.begin(key, payload.digest(),
                MissionRewardLimits.nextRevision(revision), channel);
        return next(stage, offer, payload, xp, reservedOwnerRevision, xpCompletion,
                PhysicalState.APPLYING, projections, progress);
    }

    /**
     * If complete hands back the same progress instance, the call is treated as a replay and
     * returns this before the APPLYING check. Otherwise the state becomes DELIVERED when the new
     * progress reports complete, or PENDING_CAPACITY so another attempt can begin.
     */
    MissionRewardReceipt recordPhysical(long expected, MissionPhysicalProgress.Completion completion) {
        requireRevision(expected); requirePaidXp();
        MissionPhysicalProgress progress = physicalProgress.complete(completion);
        if (progress == physicalProgress) return this;
        if (physical != PhysicalState.APPLYING) {
            throw new IllegalStateException("No physical attempt in flight");
        }
        return next(stage, offer, payload, xp, reservedOwnerRevision, xpCompletion,
                progress.complete() ? PhysicalState.DELIVERED : PhysicalState.PENDING_CAPACITY,
                projections, progress);
    }

    /**
     * This method only checks and never advances the revision. It returns this when the proof
     * matches and delivery is complete, and throws otherwise.
     */
    MissionRewardReceipt delivered(long expected, Key proofKey, MissionRewardLimits.Bytes digest) {
        requireRevision(expected); requirePaidXp(); requirePayloadProof(proofKey, digest);
        if (physical == PhysicalState.DELIVERED && physicalProgress.complete()) return this;
        throw new IllegalStateException("Both measured channel quantities are required");
    }

    /**
     * The lock keeps every other state but converts an open XP reservation and an open physical
     * attempt into their uncertain forms. It can also lock receipts that are not yet selected.
     */
    MissionRewardReceipt lockUncertain(long expected) {
        requireRevision(expected); if (stage == Stage.LOCKED_UNCERTAIN) return this;
        if (terminal()) throw new IllegalStateException("Cannot reopen terminal receipt");
        return next(Stage.LOCKED_UNCERTAIN, offer, payload, xp == XpState.RESERVED ? XpState.LOCKED_UNCERTAIN : xp,
                reservedOwnerRevision, xpCompletion,
                physical == PhysicalState.APPLYING ? PhysicalState.LOCKED_UNCERTAIN : physical, projections);
    }

    /**
     * Requires DELIVERED and a proof for this key and payload. An equal earlier proof for the same
     * projection replays, and a different one throws. Adding the third distinct projection moves
     * the stage to PROJECTED_CLOSED.
     */
    MissionRewardReceipt project(long expected, ProjectionCompletion completion) {
        requireRevision(expected); requirePaidXp(); Objects.requireNonNull(completion);
        requirePayloadProof(completion.key(), completion.payloadDigest());
        if (physical != PhysicalState.DELIVERED) throw new IllegalStateException("Physical receipt incomplete");
        ProjectionCompletion old = projections.get(completion.projection());
        if (old != null) {
            if (old.equals(completion)) return this;
            throw new IllegalStateException("Projection receipt conflict");
        }
        // A fresh EnumMap receives the existing entries plus the new one, and the constructor then
        // copies it.
        EnumMap<Projection, ProjectionCompletion> next = new EnumMap<>(Projection.class);
        next.putAll(projections); next.put(completion.projection(), completion);
        return next(next.size() == Projection.values().length ? Stage.PROJECTED_CLOSED : stage, offer, payload,
                xp, reservedOwnerRevision, xpCompletion, physical, next);
    }

    private void requireRevision(long expected) { MissionRewardLimits.expectedRevision(revision, expected); }
    private void requireStage(Stage required) {
        if (stage != required) throw new IllegalStateException("Receipt stage is " + stage);
    }
    /**
     * Stage SELECTED is required as well, so steps needing paid XP are refused once the receipt is
     * locked or closed.
     */
    private void requirePaidXp() {
        requireStage(Stage.SELECTED);
        if (xpCompletion == null || (xp != XpState.APPLIED && xp != XpState.AT_CAP)) {
            throw new IllegalStateException("Explicit terminal mission XP receipt required");
        }
    }
    /**
     * The supplied digest is validated through MissionRewardLimits.digest and then compared with
     * the recomputed payload digest.
     */
    private void requirePayloadProof(Key proofKey, MissionRewardLimits.Bytes digest) {
        if (!key.equals(proofKey) || !payload.digest().equals(MissionRewardLimits.digest(digest))) {
            throw new IllegalStateException("Wrong receipt proof");
        }
    }

    /**
     * This overload carries the current physical progress forward unchanged.
     */
    private MissionRewardReceipt next(Stage stage, Offer offer, Payload payload, XpState xp,
                                      long ownerRevision, XpCompletion completion,
                                      PhysicalState physical, Map<Projection, ProjectionCompletion> projections) {
        return next(stage, offer, payload, xp, ownerRevision, completion, physical, projections,
                physicalProgress);
    }

    private MissionRewardReceipt next(Stage stage, Offer offer, Payload payload, XpState xp,
                                      long ownerRevision, XpCompletion completion,
                                      PhysicalState physical, Map<Projection, ProjectionCompletion> projections,
                                      MissionPhysicalProgress progress) {
        // Key and binding are carried unchanged into every new receipt. Only the revision
        // advances, through nextRevision.
        return new MissionRewardReceipt(key, binding, MissionRewardLimits.nextRevision(revision), stage, offer, payload,
                xp, ownerRevision, completion, physical, projections, progress);
    }
}
