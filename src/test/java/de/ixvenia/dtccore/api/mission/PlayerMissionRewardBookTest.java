/*
 * Drives PlayerMissionRewardBook, the per-player reward ledger, through its whole receipt
 * lifecycle: accept, ready, select, XP reservation and recording, staged physical delivery,
 * projections and closure. Each transition takes a new revision followed by the key and the
 * revision it expects to replace. It returns either a new book, or the same instance for a
 * replayed step, and a stale expected revision throws. Pre-enrollment, legacy cutover observations
 * and the owner check on mission snapshots are covered as well.
 */
package de.ixvenia.dtccore.api.mission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.mission.LegacyRewardCutover.Origin;
import de.ixvenia.dtccore.api.mission.LegacyRewardCutover.State;
import de.ixvenia.dtccore.api.mission.MissionPhysicalProgress.Attempt;
import de.ixvenia.dtccore.api.mission.MissionPhysicalProgress.Channel;
import de.ixvenia.dtccore.api.mission.MissionPhysicalProgress.Completion;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt.Binding;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt.Eligibility;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt.FrozenStack;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt.Key;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt.MissionKind;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt.Offer;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt.PhysicalState;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt.Projection;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt.ProjectionCompletion;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt.Stage;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt.TierIntent;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt.XpCompletion;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt.XpState;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt.XpTerms;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** The mission reward ledger a companion mission mod keeps per player. */
class PlayerMissionRewardBookTest {
    private static final UUID PLAYER = UUID.randomUUID();
    private static final UUID EPOCH = UUID.randomUUID();
    /**
     * One 32-byte digest shared by the binding, the pre-enrollment and the enrollment proof.
     */
    private static final MissionRewardLimits.Bytes DIGEST = new MissionRewardLimits.Bytes(new byte[32]);
    private static final Binding BINDING = new Binding(UUID.randomUUID(),
            UUID.randomUUID(), UUID.randomUUID(), MissionKind.CLEAR, 2, 3, 1, DIGEST);
    /**
     * Five offered ids with base money 100; the XP terms fix 50 as the XP amount that must later
     * be recorded.
     */
    private static final Offer OFFER = new Offer(
            List.of("minecraft:a", "minecraft:b", "minecraft:c", "minecraft:d", "minecraft:e"), 100, "b7_core:contract", 1,
            new XpTerms("b7_core:xp", 1, 50, 0),
            new TierIntent(Eligibility.ELIGIBLE, 2, 1, 0));
    /**
     * An empty byte payload, used for both frozen stacks.
     */
    private static final MissionRewardLimits.Bytes NONE = new MissionRewardLimits.Bytes(new byte[0]);
    private static final FrozenStack ITEM = new FrozenStack("minecraft:c", NONE);
    private static final FrozenStack MONEY =
            new FrozenStack(MissionRewardLimits.MONEY_ID, NONE);

    /** Every state a transition reaches survives its own snapshot. */
    private static PlayerMissionRewardBook stored(PlayerMissionRewardBook book) {
        // Each test rebuilds the book from its snapshot after every step, so any field the
        // snapshot drops makes a later transition or assertion fail.
        return PlayerMissionRewardBook.restore(book.snapshot());
    }

    @Test
    void aReceiptRunsFromAcceptanceToClosureAndSurvivesEverySnapshot() {
        var mission = UUID.randomUUID();
        PlayerMissionRewardBook book = stored(PlayerMissionRewardBook.verifiedEmpty(PLAYER, EPOCH).accept(0, mission, BINDING));
        var key = new Key(PLAYER, EPOCH, 1, mission);
        // Raising the offer to contract rank 2 lifts its money from 100 to 110.
        book = stored(book.ready(1, key, 0, OFFER.withContractRank(2)));
        assertEquals(110, book.receipt(key).offer().orElseThrow().money());
        // Selects minecraft:c, which sits at index 2 of the offered list, together with the money
        // stack.
        book = stored(book.select(2, key, 1, 2, ITEM, MONEY));
        // A replayed selection changes nothing; a stale one is refused.
        assertSame(book, book.select(3, key, 2, 2, ITEM, MONEY));
        PlayerMissionRewardBook selected = book;
        assertThrows(IllegalStateException.class, () -> selected.select(2, key, 2, 2, ITEM, MONEY));
        // A second mission may queue behind a selected head.
        assertEquals(2, book.accept(3, UUID.randomUUID(), BINDING).slots().size());
        // XP terms require exactly 50, so a completion reporting 51 is refused and only the one
        // reporting 50 is recorded.
        book = stored(book.reserveXp(3, key, 2, 7));
        MissionRewardLimits.Bytes payload = book.receipt(key).payload().orElseThrow().digest();
        PlayerMissionRewardBook reserved = book;
        assertThrows(IllegalStateException.class, () -> reserved.recordXp(4, key, 3, new XpCompletion(
                key, payload, 7, 8, XpState.APPLIED, 51)));
        book = stored(book.recordXp(4, key, 3, new XpCompletion(
                key, payload, 7, 8, XpState.APPLIED, 50)));
        book = stored(book.beginPhysical(5, key, 4));
        Attempt money = book.receipt(key).physicalProgress().orElseThrow().inFlight().orElseThrow();
        assertEquals(Channel.CURRENCY, money.channel());
        // Currency is paid first, for the full 110.
        assertEquals(110, money.requested());
        // Delivering 60 with 50 left over moves the receipt to PENDING_CAPACITY; a second attempt
        // then pays the remaining 50 with none left.
        book = stored(book.recordPhysical(6, key, 5, new Completion(money, 60, 50)));
        assertEquals(PhysicalState.PENDING_CAPACITY, book.receipt(key).physicalState());
        book = stored(book.beginPhysical(7, key, 6));
        Attempt rest = book.receipt(key).physicalProgress().orElseThrow().inFlight().orElseThrow();
        book = stored(book.recordPhysical(8, key, 7, new Completion(rest, 50, 0)));
        book = stored(book.beginPhysical(9, key, 8));
        Attempt item = book.receipt(key).physicalProgress().orElseThrow().inFlight().orElseThrow();
        // The selected item goes out only after the currency has been fully paid.
        assertEquals(Channel.SELECTED_ITEM, item.channel());
        book = stored(book.recordPhysical(10, key, 9, new Completion(item, 1, 0)));
        // The last item completion has already closed delivery, so delivered changes nothing and
        // returns the same book.
        assertSame(book, book.delivered(11, key, 10, payload));
        long revision = 11;
        // Every projection value must be recorded in turn, each under the next revision, before
        // the receipt closes.
        for (Projection projection : Projection.values()) {
            book = stored(book.project(revision, key, revision - 1,
                    new ProjectionCompletion(key, payload, projection, 0)));
            revision++;
        }
        // After closure the ledger counts one closed receipt and keeps no slot, and asking for the
        // closed key throws.
        assertEquals(1, book.closedThrough());
        assertTrue(book.slots().isEmpty());
        PlayerMissionRewardBook closed = book;
        assertThrows(IllegalStateException.class, () -> closed.receipt(key));
    }

    @Test
    void anAdoptedMissionMayNotPayUntilItsEnrollmentIsConfirmed() {
        var mission = UUID.randomUUID();
        var pending = new MissionPreEnrollment(mission, BINDING, DIGEST, Optional.of(OFFER), false);
        var book = PlayerMissionRewardBook.verifiedPreEnrollment(PLAYER, EPOCH, pending);
        Key key = book.slots().getFirst().key();
        // A verified pre-enrollment starts directly at REWARD_READY with the offer already in
        // place.
        assertEquals(Stage.REWARD_READY, book.receipt(key).stage());
        PlayerMissionRewardBook paying = book.select(2, key, 1, 2, ITEM, MONEY);
        // A pending pre-enrollment refuses a book that is already paying; only its confirmed form
        // accepts it.
        assertThrows(IllegalArgumentException.class, () -> pending.validate(paying));
        pending.confirmed().validate(paying);
        // The constructor checks the offer against the binding: an offer at contract rank 1 is
        // refused. A binding of kind OPEN_TRADE_ROUTE without any offer is refused as well.
        assertThrows(IllegalArgumentException.class, () -> new MissionPreEnrollment(mission, BINDING, DIGEST,
                Optional.of(OFFER.withContractRank(1)), false));
        assertThrows(IllegalArgumentException.class, () -> new MissionPreEnrollment(mission, new Binding(
                UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), MissionKind.OPEN_TRADE_ROUTE,
                2, 3, 1, DIGEST), DIGEST, Optional.empty(), false));
        // Two unselected missions cannot share the frontier.
        assertThrows(IllegalStateException.class, () -> book.accept(2, UUID.randomUUID(), BINDING));
    }

    @Test
    void legacyObservationsNeverTurnStableAgainAndBindTheMissionSnapshotOwner() {
        LegacyRewardCutover.View unobserved = LegacyRewardCutover.unobserved(PLAYER);
        // The first valid money observation records the 250 as held but not yet attributed.
        LegacyRewardCutover.Descriptor held = LegacyRewardCutover.observeMoney(
                unobserved.money(), Origin.DECODED_VALID, 4, 250);
        assertEquals(State.HELD_UNATTRIBUTED, held.state());
        // Repeating the same observation returns the same descriptor, while a different amount
        // (200) moves it to SOURCE_CHANGED.
        assertSame(held, LegacyRewardCutover.observeMoney(held, Origin.DECODED_VALID, 4, 250));
        LegacyRewardCutover.Descriptor changed = LegacyRewardCutover.observeMoney(
                held, Origin.DECODED_VALID, 4, 200);
        assertEquals(State.SOURCE_CHANGED, changed.state());
        // Once changed, even the original 250 leaves the descriptor as it is, so it never returns
        // to a stable state.
        assertSame(changed, LegacyRewardCutover.observeMoney(changed, Origin.DECODED_VALID, 4, 250));
        // An unreadable source turns a held descriptor into RECOVERY_REQUIRED.
        assertEquals(State.RECOVERY_REQUIRED, LegacyRewardCutover.observeMoney(
                held, Origin.UNREADABLE, 4, 250).state());
        var flint = new LegacyRewardCutover.ItemClaim("minecraft:flint", 2);
        var paper = new LegacyRewardCutover.ItemClaim("minecraft:paper", 1);
        LegacyRewardCutover.Descriptor items = LegacyRewardCutover.observeItems(
                unobserved.items(), Origin.GUARDED_NEW, 1, List.of(paper, flint));
        // The order of item claims does not matter: paper then flint equals flint then paper.
        assertEquals(items, LegacyRewardCutover.observeItems(
                unobserved.items(), Origin.GUARDED_NEW, 1, List.of(flint, paper)));
        // Items observed as GUARDED_NEW do not authorize a repayment.
        assertFalse(items.authorizesRepayment());

        var proof = new CharacterProgressionApi.MissionEnrollmentProof(Origin.VERIFIED_ABSENT, DIGEST,
                true, new LegacyRewardCutover.View(held, items));
        var book = Optional.of(PlayerMissionRewardBook.verifiedEmpty(PLAYER, EPOCH).snapshot());
        // A snapshot whose book belongs to the proof's player is accepted.
        new CharacterProgressionApi.MissionSnapshot(CharacterProgressionApi.MissionReadStatus.READY, 0, book, Optional.of(proof));
        var foreign = Optional.of(PlayerMissionRewardBook.verifiedEmpty(UUID.randomUUID(), EPOCH).snapshot());
        // A book belonging to another player is refused when the snapshot is built.
        assertThrows(IllegalArgumentException.class, () -> new CharacterProgressionApi.MissionSnapshot(
                CharacterProgressionApi.MissionReadStatus.READY, 0, foreign, Optional.of(proof)));
    }
}
