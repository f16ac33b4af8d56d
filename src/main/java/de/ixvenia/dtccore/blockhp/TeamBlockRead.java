/*
 * Wraps a team-rank lookup so each instance answers at most once and no read runs inside another
 * on the same thread. A thread-local slot holds the read in progress; a second or nested call
 * poisons both reads, and the caller-supplied attempt check must hold before and after the lookup
 * for the result to count.
 */
package de.ixvenia.dtccore.blockhp;

import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/** Single-use, reentrancy-guarded read of team mining ranks for one mining attempt. */
final class TeamBlockRead {
    record Result(boolean current, BlockHpApi.@Nullable NormalMiningTeamRanks ranks) {
    }
    /**
     * The read running on this thread, so a nested read can find and invalidate it.
     */
    private static final ThreadLocal<TeamBlockRead> ACTIVE = new ThreadLocal<>();
    /**
     * Set by the first call; a later call on the same instance is refused.
     */
    private boolean claimed;
    /**
     * Once set by reuse or nesting, no result from this instance counts as current.
     */
    private boolean invalid;

    Result read(
            Supplier<BlockHpApi.@Nullable NormalMiningTeamRanks> provider,
            @Nullable Predicate<CharacterSkillRanks.Snapshot> expectedLocalProjection,
            BooleanSupplier currentAttempt) {
        TeamBlockRead outer = ACTIVE.get();
        // A nested read poisons the outer one too, so neither reports a current result.
        if (claimed || outer != null) {
            if (outer != null) outer.invalid = true;
            invalid = true;
            return new Result(false, null);
        }
        claimed = true;
        ACTIVE.set(this);
        try {
            // The attempt is checked before the lookup so a stale attempt never queries ranks.
            if (!currentAttempt.getAsBoolean() || invalid) return new Result(false, null);
            BlockHpApi.NormalMiningTeamRanks ranks;
            // A failing lookup is treated as no ranks rather than passed on.
            try { ranks = provider.get(); } catch (RuntimeException queryFailed) { ranks = null; }
            // Checked again because the lookup may run long or start a nested read.
            if (!currentAttempt.getAsBoolean() || invalid) return new Result(false, null);
            // When a local projection is expected, missing ranks or a recipient that does not
            // match reject the read.
            if (expectedLocalProjection != null
                    && (ranks == null || !expectedLocalProjection.test(ranks.recipient()))) {
                return new Result(false, null);
            }
            // invalid may have been set by a nested read during the lookup.
            return new Result(!invalid, invalid ? null : ranks);
        } finally {
            // Only the outer read ever sets the slot, since refused calls return before it, so
            // clearing it here is enough.
            ACTIVE.remove();
        }
    }
}
