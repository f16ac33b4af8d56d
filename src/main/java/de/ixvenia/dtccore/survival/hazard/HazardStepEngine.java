/*
 * Computes one hazard step as a pure function of the stored state, the confirmed zone, shelter,
 * game time and rules; it has no side effects. Both the periodic tick and the test entry point
 * call it. For each protection, a held protection refills its zone's timer, an unsheltered player
 * in the active zone drains it, and every other case recovers it.
 */
package de.ixvenia.dtccore.survival.hazard;

import de.ixvenia.dtccore.api.DangerZone;
import de.ixvenia.dtccore.api.ProtectionType;

public final class HazardStepEngine {
    private HazardStepEngine() {
    }
    public static StepResult step(
            DangerPlayerData original,
            DangerZone activeZone,
            boolean sheltered,
            long gameTime,
            DangerRules.Definition rules
    ) {
        DangerPlayerData updated = original;
        for (ProtectionType protection : ProtectionType.values()) {
            DangerZone zone = protection.zone();
            int before = updated.remaining(zone);
            int after;

            if (updated.hasProtection(protection)) {
                after = rules.maximumTimerTicks();
            } else if (zone == activeZone && !sheltered) {
                // Floors at zero: with a drain of 20, a timer goes 30, then 10, then 0.
                after = Math.max(0, before - rules.outdoorDrainTicks());
            } else {
                // Capped at the maximum: with a recovery of 10, 3595 becomes 3600.
                after = Math.min(rules.maximumTimerTicks(),
                        before + rules.recoveryTicks());
            }

            if (after != before) {
                updated = updated.withRemaining(zone, after);
            }
        }

        ProtectionType required = activeZone.requiredProtection();
        boolean exposed = required != null
                && !updated.hasProtection(required)
                && !sheltered;
        // Damage also needs the game time to fall on the interval. HazardService steps only on
        // multiples of 20, so an interval of 80 hurts on every fourth check, and an interval of 30
        // hurts only every 60 ticks.
        boolean damage = exposed
                && updated.remaining(activeZone) == 0
                && Math.floorMod(gameTime, rules.damageIntervalTicks()) == 0;
        // Negative while draining, positive while recovering under shelter, and 0 when no
        // protection is required or it is already held.
        int rate = required == null || updated.hasProtection(required)
                ? 0
                : sheltered ? rules.recoveryTicks() : -rules.outdoorDrainTicks();
        return new StepResult(updated, activeZone, sheltered, exposed, damage, rate);
    }
    public record StepResult(
            DangerPlayerData data,
            DangerZone activeZone,
            boolean sheltered,
            boolean exposed,
            boolean damage,
            int displayRatePerSecond
    ) {
    }
}
