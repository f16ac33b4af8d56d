package de.ixvenia.dtccore.harvest;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/** Single-use copper discovery claim for already confirmed coal or raw iron harvests. */
final class PowerReserveOreClaim {
    private boolean used;
    private boolean invalid;

    /** Only coal and raw iron harvests with power reserve rank two or higher qualify. */
    static boolean eligible(NaturalHarvestRules.Material material, CharacterSkillRanks.Snapshot paid) {
        return (material == NaturalHarvestRules.Material.COAL
                || material == NaturalHarvestRules.Material.RAW_IRON)
                && paid != null && paid.rank(CharacterSkillRanks.Role.POWER_RESERVE) >= 2;
    }

    /**
     * Opens one transaction and emits the side effect inside the caller's already-current server
     * lease. Missing or changed paid ranks, an expired lease, a 0..19 miss, or helper failure each
     * permanently consume the single chance without changing the original successful harvest.
     */
    boolean issue(
            NaturalHarvestRules.Material material, CharacterSkillRanks.Snapshot paid,
            Supplier<Optional<CharacterSkillRanks.Snapshot>> provider,
            BooleanSupplier leaseCurrent, IntSupplier twentyDraw,
            Supplier<Runnable> emission) {
        // A second call, including a re-entrant one from inside a supplier, marks the claim
        // invalid. The invalid checks below then stop the first call as well.
        if (used) {
            invalid = true;
            return false;
        }
        used = true;
        final Runnable committed;
        try {
            if (!eligible(material, paid) || !leaseCurrent.getAsBoolean() || invalid) {
                return false;
            }
            final var before = provider.get().orElse(null);
            if (!paid.equals(before) || invalid || !leaseCurrent.getAsBoolean() || invalid) {
                return false;
            }
            // Only a draw of 0 out of 0..19 emits, one chance in twenty.
            if (twentyDraw.getAsInt() != 0 || invalid || !leaseCurrent.getAsBoolean() || invalid) {
                return false;
            }
            // Preparation is separate from running, so the ranks and the lease are checked once
            // more in between.
            committed = emission.get();
            if (committed == null || invalid || !leaseCurrent.getAsBoolean() || invalid) {
                return false;
            }
            final var after = provider.get().orElse(null);
            if (!paid.equals(after) || invalid || !leaseCurrent.getAsBoolean() || invalid) {
                return false;
            }
        } catch (RuntimeException | LinkageError unavailable) {
            // A failing rank read, draw or preparation spends the only chance without emission.
            return false;
        }
        // This runs outside the try, so an exception from the emission itself reaches the caller
        // with the chance already spent.
        committed.run();
        return true;
    }
}
