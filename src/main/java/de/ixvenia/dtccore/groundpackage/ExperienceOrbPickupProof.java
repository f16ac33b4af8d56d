package de.ixvenia.dtccore.groundpackage;

import java.util.Objects;

/** Bounded proof that one take event came from the exact orb collected by pickup. */
public final class ExperienceOrbPickupProof {
    private final Object orb;
    private final Object owner;
    private final int beforeCount;
    private final int beforeValue;
    private int takeCalls;
    private boolean matchingTake;
    private boolean ambiguous;

    public ExperienceOrbPickupProof(final Object orb, final Object owner, final int beforeCount,
            final int beforeValue) {
        // Owner and orb are later compared by identity, not equals.
        this.orb = Objects.requireNonNull(orb);
        this.owner = Objects.requireNonNull(owner);
        this.beforeCount = beforeCount;
        this.beforeValue = beforeValue;
    }

    /** Any non-matching event invalidates; the second matching event makes repetition ambiguous. */
    public void took(final Object player, final Object entity, final int amount) {
        // The counter stops at 2, so any second take fails. matchingTake is only true when the
        // first take matched the owner, the orb and the amount 1.
        this.takeCalls = Math.min(2, this.takeCalls + 1);
        this.matchingTake = this.takeCalls == 1 && player == this.owner && entity == this.orb
                && amount == 1;
    }

    /** Marks the pickup as ambiguous so that nothing is confirmed. */
    public void invalidate() {
        this.ambiguous = true;
    }

    /** Returns the absorbed XP only for one unambiguous fully matching pickup. */
    public int confirmed(final Object player, final Object entity, final int afterCount,
            final int afterValue) {
        // The count must drop by exactly one while the value equals the recorded value. For
        // example, before 3 and 7 with after 2 and 7 confirms 7.
        if (this.ambiguous || player != this.owner || entity != this.orb || this.takeCalls != 1
                || !this.matchingTake || this.beforeCount <= 0 || this.beforeValue <= 0
                || afterValue != this.beforeValue || afterCount != this.beforeCount - 1) {
            return 0;
        }
        return this.beforeValue;
    }
}
