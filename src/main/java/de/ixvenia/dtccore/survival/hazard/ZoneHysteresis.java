/*
 * Smooths zone changes: a newly observed zone replaces the stable zone only after
 * requiredConfirmations consecutive observations of that same zone, and an observation of the
 * stable zone resets the count.
 */
package de.ixvenia.dtccore.survival.hazard;

import de.ixvenia.dtccore.api.DangerZone;

/** Requires repeated observations of a new zone before changing the stable zone, preventing oscillation at boundaries. */
public final class ZoneHysteresis {
    private DangerZone stable = DangerZone.START_FOREST;
    private DangerZone candidate = DangerZone.START_FOREST;
    private int confirmations;

    /**
     * With 3 required and stable A, observing B, B, B switches on the third call, while B, C, C
     * restarts the count at C. A required count of 1 or less switches on the first differing
     * observation.
     */
    public DangerZone confirm(DangerZone observed, int requiredConfirmations) {
        if (observed == stable) {
            candidate = stable;
            confirmations = 0;
            return stable;
        }
        if (observed != candidate) {
            candidate = observed;
            confirmations = 1;
        } else {
            confirmations++;
        }
        if (confirmations >= requiredConfirmations) {
            stable = candidate;
            confirmations = 0;
        }
        return stable;
    }

    public DangerZone stable() {
        return stable;
    }
}
