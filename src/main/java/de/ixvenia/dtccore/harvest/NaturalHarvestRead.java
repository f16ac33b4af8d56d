/*
 * Reads a rank snapshot twice, with a current() check before, between and after the reads, and
 * returns it only if both reads are equal. The thread-local marks a read in progress. A nested
 * read on the same thread returns null at once and also makes the outer read return null.
 */
package de.ixvenia.dtccore.harvest;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Liest den Rang-Schnappschuss zweimal und verwirft ihn bei verschachteltem Lesen oder Abweichung. */
final class NaturalHarvestRead {
    private static final ThreadLocal<Read> ACTIVE = new ThreadLocal<>();

    private NaturalHarvestRead() {
    }

    static CharacterSkillRanks.Snapshot read(Supplier<Optional<CharacterSkillRanks.Snapshot>> provider,
                                             BooleanSupplier current) {
        Read outer = ACTIVE.get();
        if (outer != null) {
            // The nested call returns before setting ACTIVE, so the outer read's entry is still
            // cleared by the outer finally block.
            outer.invalid = true;
            return null;
        }
        Read own = new Read();
        ACTIVE.set(own);
        try {
            if (!current.getAsBoolean()) {
                return null;
            }
            CharacterSkillRanks.Snapshot first = provider.get().orElse(null);
            if (first == null || own.invalid || !current.getAsBoolean()) {
                return null;
            }
            CharacterSkillRanks.Snapshot second = provider.get().orElse(null);
            // Returns null if a nested read happened during either read, if the two snapshots
            // differ, or if the final currency check fails.
            return !own.invalid && first.equals(second) && current.getAsBoolean() ? first : null;
        } catch (RuntimeException unavailable) {
            return null;
        } finally {
            ACTIVE.remove();
        }
    }

    private static final class Read {
        boolean invalid;
    }
}
