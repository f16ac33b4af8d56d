/*
 * Records the adoption of a mission's existing reward as receipt sequence 1 in the book, together
 * with a fingerprint of the observation and the offer seen at that time. The constructor refuses
 * trade-route missions and any offer that carries rank, extra choices or an XP bonus. confirmed
 * marks the adoption complete, and only once. validate checks a PlayerMissionRewardBook against
 * the adoption; until confirmation, the adopted receipt must stay untouched.
 */
package de.ixvenia.dtccore.api.mission;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Adoption of a mission's existing reward as receipt sequence 1 of the book; while not yet
 * confirmed, the adopted receipt may not perform reward operations. */
public record MissionPreEnrollment(
    UUID mission, MissionRewardReceipt.Binding binding,
    MissionRewardLimits.Bytes observationDigest,
    Optional<MissionRewardReceipt.Offer> existingOffer, boolean complete
) {
    public MissionPreEnrollment {
        Objects.requireNonNull(mission); Objects.requireNonNull(binding);
        Objects.requireNonNull(existingOffer); MissionRewardLimits.digest(observationDigest);
        if (binding.kind() == MissionRewardReceipt.MissionKind.OPEN_TRADE_ROUTE)
            throw new IllegalArgumentException("Route migration has no verified current source");
        existingOffer.ifPresent(o -> {
            if (o.contract().rank() != 0 || o.choiceCount() != 1 || o.xp().bonusPercent() != 0)
                throw new IllegalArgumentException("Existing reward terms cannot acquire a retrospective bonus");
        });
    }

    /**
     * Can be called only once; a second call throws instead of returning an equal record.
     */
    public MissionPreEnrollment confirmed() {
        if (complete) throw new IllegalStateException("Pre-enrollment is already confirmed");
        return new MissionPreEnrollment(
            mission, binding, observationDigest, existingOffer, true);
    }

    public boolean owns(MissionRewardReceipt.Key key) {
        return mission.equals(key.mission()) && key.sequence() == 1L;
    }

    /**
     * Once receipt 1 is closed, only confirmation is checked and the slot is not inspected.
     * Otherwise the first slot must still be the adopted receipt with its original binding. A
     * pending adoption further requires that no later receipt exists, there is no payload, XP is
     * not reserved, and the revision is 1 with an existing offer or 0 without one.
     */
    public void validate(PlayerMissionRewardBook book) {
        if (book.lastAllocated() < 1L) throw new IllegalArgumentException("Missing adopted receipt");
        if (book.closedThrough() >= 1L) {
            if (!complete) throw new IllegalArgumentException("Pending adoption cannot be closed");
            return;
        }
        var receipt = book.slots().getFirst();
        if (!owns(receipt.key()) || !receipt.binding().equals(binding))
            throw new IllegalArgumentException("Adopted receipt identity changed");
        if (!complete && (book.lastAllocated() != 1L || receipt.payload().isPresent()
            || receipt.xpState() != MissionRewardReceipt.XpState.NOT_RESERVED
            || receipt.revision() != (existingOffer.isPresent() ? 1 : 0)
            || !receipt.offer().equals(existingOffer)))
            throw new IllegalArgumentException("Pending adoption cannot perform reward operations");
        if (existingOffer.isPresent() && !receipt.offer().equals(existingOffer))
            throw new IllegalArgumentException("Existing reward offer changed");
        if (receipt.offer().isPresent() && receipt.offer().orElseThrow().contract().rank() != 0)
            throw new IllegalArgumentException("Adopted receipt gained retrospective rank");
    }
}
