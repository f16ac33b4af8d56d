/*
 * Adds normal-mining damage bonuses on dirt-like and sand blocks. eligible selects those blocks
 * and append adds a rank-scaled share of the normal basis. damageMilli chains the team bonus from
 * TeamBlockRules with the buried-clues bonus, then converts the result to milli units with the
 * retained armor factor.
 */
package de.ixvenia.dtccore.blockhp;

import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

final class BuriedSoilDamageRules {
    private BuriedSoilDamageRules() {}

    static boolean eligible(BlockState state) {
        Block block = state.getBlock();
        return block == Blocks.DIRT || block == Blocks.GRASS_BLOCK
                || block == Blocks.COARSE_DIRT || block == Blocks.PODZOL
                || block == Blocks.ROOTED_DIRT
                || block == Blocks.SAND || block == Blocks.RED_SAND;
    }

    static double append(double raw, double normalBasis, int rank) {
        // Rank 1 adds half the basis, ranks 2 to 5 the full basis, any other rank nothing; e.g.
        // raw 3, basis 2, rank 1 gives 3 + 2 × 0.5 = 4.
        double bonus = rank == 1 ? 0.50D : rank >= 2 && rank <= 5 ? 1.00D : 0.0D;
        if (bonus == 0.0D || !Double.isFinite(raw) || raw <= 0.0D
                || !Double.isFinite(normalBasis) || normalBasis <= 0.0D) {
            return raw;
        }
        double result = raw + normalBasis * bonus;
        return Double.isFinite(result) ? result : raw;
    }

    static int damageMilli(
            double raw,
            double normalBasis,
            double retainedArmorFactor,
            boolean soil,
            BlockHpApi.@Nullable NormalMiningTeamRanks ranks,
            int original
    ) {
        if (ranks == null) {
            return original;
        }
        // The buried-clues rank only counts on soil; elsewhere only the team bonus can apply.
        int buriedRank = soil
                ? ranks.recipient().rank(CharacterSkillRanks.Role.BURIED_CLUES)
                : 0;
        // With no buried rank and a top team rank below 2, no bonus applies, so the caller's
        // original value is kept.
        if (buriedRank == 0 && ranks.highestTeamRank() < 2) {
            return original;
        }
        double withTeam = TeamBlockRules.append(raw, normalBasis, ranks.highestTeamRank());
        return TeamBlockRules.milli(append(withTeam, normalBasis, buriedRank), retainedArmorFactor);
    }
}
