/*
 * Computes an extra block-damage bonus for a player's bare-hand or knuckle melee swing and wraps
 * it in a Quote that can later confirm nothing has changed. quote rejects ineligible players,
 * other weapons and stacks not held in the main hand. It then reads the player's brawling
 * snapshot, derives a reference damage from the melee reference and the tool-tier multiplier, and
 * adds the rank bonus through append. The Quote keeps the held stack instance, a copy of its
 * contents, the selected slot and the snapshot, and quote returns it only if current() already
 * passes.
 */
package de.ixvenia.dtccore.blockhp;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.tier.TieredToolSystem;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

final class BrawlingBlockSkill {
    private BrawlingBlockSkill() {}

    static @Nullable Quote quote(
            ServerLevel level,
            @Nullable ServerPlayer player,
            ItemStack hand,
            BlockDamageProfile profile,
            BlockMaterial material,
            boolean power,
            double rawDamage
    ) {
        // eligible fails on a null player, so the later calls never see null; the != test demands
        // the very stack instance in the main hand, not merely an equal one.
        if (!eligible(level, player) || !profile.melee() || player.getMainHandItem() != hand) return null;
        var reference = MeleeReferences.forSwing(profile, hand).orElse(null);
        if (!supported(reference)) return null;
        // The copy and slot are captured before the progression lookup, so current() can later
        // detect a swapped or altered stack.
        ItemStack copy = hand.copy();
        int slot = player.getInventory().getSelectedSlot();
        CharacterProgressionApi.BrawlingSnapshot snapshot;
        // A failing progression lookup yields no quote instead of an exception.
        try {
            snapshot = CharacterProgressionApi.brawlingSnapshot(level.getServer(), player.getUUID()).orElse(null);
        } catch (RuntimeException unavailable) {
            return null;
        }
        // Rank 0 means no brawling skill; eligibility is checked again because the lookup ran in
        // between.
        if (snapshot == null || snapshot.rank() == 0 || !eligible(level, player)) return null;
        double quality = TieredToolSystem.blockDamageMultiplier(hand, material);
        // A NaN tier multiplier is treated as a neutral 1.0.
        double basis = reference.blockDamage(
                material,
                Double.isNaN(quality) ? 1.0D : quality,
                power
        );
        Quote quote = new Quote(level, player, hand, copy, slot, snapshot, append(rawDamage, basis, snapshot.rank()));
        return quote.current() ? quote : null;
    }

    static boolean supported(@Nullable MeleeReference reference) {
        return reference == MeleeReferences.FISTS
                || reference == MeleeReferences.KNUCKLE_WRAPS
                || reference == MeleeReferences.IRON_KNUCKLES
                || reference == MeleeReferences.STEEL_KNUCKLES;
    }

    /**
     * Adds 20% per rank of the smaller of raw and reference, so the bonus never exceeds raw × rank
     * × 0.2; e.g. raw 4, reference 3, rank 2 gives 4 + 3 × 0.4 = 5.2. Non-finite or non-positive
     * input, a rank outside 1 to 5, or a non-finite sum returns raw unchanged.
     */
    static double append(double raw, double ownReference, int rank) {
        if (!Double.isFinite(raw) || raw <= 0.0D || !Double.isFinite(ownReference)
                || ownReference <= 0.0D || rank < 1 || rank > 5) {
            return raw;
        }
        double sum = raw + Math.min(raw, ownReference) * (rank * 0.20D);
        return Double.isFinite(sum) ? sum : raw;
    }

    /**
     * Requires the server thread, the same level, a live non-spectator without instant building,
     * and that the player list still maps this UUID to this exact player object.
     */
    private static boolean eligible(ServerLevel level, @Nullable ServerPlayer player) {
        return player != null && level.getServer().isSameThread()
                && player.level() == level && !player.isRemoved() && player.isAlive()
                && !player.isSpectator() && !player.getAbilities().instabuild
                && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player;
    }

    record Quote(
            ServerLevel level,
            ServerPlayer player,
            ItemStack hand,
            ItemStack copy,
            int slot,
            CharacterProgressionApi.BrawlingSnapshot owner,
            double damage
    ) implements HeldBlockSkill {
        @Override
        public boolean matchesTeamOwner(CharacterSkillRanks.Snapshot candidate) {
            // A team snapshot matches when both its owner revision and its bare-hands rank equal
            // those of the captured snapshot.
            return candidate.ownerRevision() == owner.ownerRevision()
                    && candidate.rank(CharacterSkillRanks.Role.BARE_HANDS) == owner.rank();
        }
        @Override
        public boolean current() {
            // Cheap local checks run first, then the snapshot lookup, then the same checks again,
            // so a change during the lookup still fails. An empty captured stack accepts any empty
            // main hand; otherwise the same instance must be held and ItemStack.matches must
            // confirm its contents are unchanged.
            if (!eligible(level, player) || player.getInventory().getSelectedSlot() != slot
                    || !(copy.isEmpty() ? player.getMainHandItem().isEmpty() : player.getMainHandItem() == hand)
                    || !ItemStack.matches(copy, player.getMainHandItem())) return false;
            try {
                return CharacterProgressionApi.brawlingSnapshot(level.getServer(), player.getUUID())
                        .filter(owner::equals).isPresent() && eligible(level, player)
                        && player.getInventory().getSelectedSlot() == slot
                        && (copy.isEmpty() ? player.getMainHandItem().isEmpty() : player.getMainHandItem() == hand)
                        && ItemStack.matches(copy, player.getMainHandItem());
            } catch (RuntimeException unavailable) {
                return false;
            }
        }
    }
}
