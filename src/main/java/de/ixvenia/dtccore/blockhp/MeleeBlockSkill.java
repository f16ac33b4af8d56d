/*
 * Adds a skill-rank bonus to the block damage of a melee swing on the server. role() maps a weapon
 * reference to a skill role; quote() checks the player, resolves the weapon, reads the skill
 * snapshot, computes the weapon's own block damage and combines it with the base damage. The
 * resulting Quote keeps the hand stack, a copy, the slot and the snapshot so current() can later
 * confirm nothing changed before the bonus is used.
 */
package de.ixvenia.dtccore.blockhp;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks.Role;
import de.ixvenia.dtccore.tier.TieredToolSystem;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/// Serverseitige Nahkampf-zu-Strukturdamage-Ergaenzung.
final class MeleeBlockSkill {
    private MeleeBlockSkill() {}

    /**
     * Any reference not listed, including null, gives null, which quote() treats as no bonus.
     */
    static CharacterSkillRanks.@Nullable Role role(@Nullable MeleeReference reference) {
        if (reference == MeleeReferences.WOODEN_CLUB || reference == MeleeReferences.BASEBALL_BAT
                || reference == MeleeReferences.STEEL_CLUB) return Role.FIRM_SWING;
        if (reference == MeleeReferences.STONE_SLEDGEHAMMER || reference == MeleeReferences.IRON_SLEDGEHAMMER
                || reference == MeleeReferences.STEEL_SLEDGEHAMMER) return Role.HEAVY_IMPACT;
        if (reference == MeleeReferences.BONE_KNIFE || reference == MeleeReferences.HUNTING_KNIFE
                || reference == MeleeReferences.MACHETE) return Role.CUTTING_WORK;
        if (reference == MeleeReferences.STONE_SPEAR || reference == MeleeReferences.IRON_SPEAR
                || reference == MeleeReferences.STEEL_SPEAR) return Role.LONG_REACH;
        if (reference == MeleeReferences.STONE_AXE || reference == MeleeReferences.IRON_FIREAXE
                || reference == MeleeReferences.STEEL_AXE || reference == MeleeReferences.IRON_PICKAXE
                || reference == MeleeReferences.STEEL_PICKAXE || reference == MeleeReferences.STONE_SHOVEL
                || reference == MeleeReferences.IRON_SHOVEL || reference == MeleeReferences.STEEL_SHOVEL
                || reference == MeleeReferences.CLAW_HAMMER) return Role.TOOL_DRIVE;
        if (reference == MeleeReferences.PIPE_BATON || reference == MeleeReferences.STUN_BATON) {
            return Role.SHOCK_HANDLING;
        }
        return reference == MeleeReferences.SALVAGE_WRENCH ? Role.CAREFUL_STRIPPING : null;
    }

    static @Nullable Quote quote(ServerLevel level, @Nullable ServerPlayer player, ItemStack hand,
            BlockDamageProfile profile, BlockMaterial material, boolean powerAttack, double base) {
        // eligible() runs first, so a null player returns before getMainHandItem; the stack must
        // be the very main-hand instance and a single item.
        if (!eligible(level, player) || !profile.melee() || hand != player.getMainHandItem()
                || hand.isEmpty() || hand.getCount() != 1) return null;
        MeleeReference reference = MeleeReferences.forSwing(profile, hand).orElse(null);
        Role role = role(reference);
        if (role == null) return null;
        // The copy and slot are taken before the skill lookup so the checks after it can detect a
        // swap, move or change during the lookup.
        ItemStack copy = hand.copy();
        int slot = player.getInventory().getSelectedSlot();
        CharacterSkillRanks.Snapshot owner;
        try {
            // A failing lookup is treated as no bonus rather than an error.
            owner = CharacterProgressionApi.skillRanksSnapshot(
                    level.getServer(), player.getUUID()).orElse(null);
        } catch (RuntimeException unavailable) { return null; }
        // Rank 0 means the skill is not learned; eligibility and hand are checked again after the
        // lookup.
        if (owner == null || owner.rank(role) == 0 || !eligible(level, player)
                || player.getMainHandItem() != hand || player.getInventory().getSelectedSlot() != slot
                || !ItemStack.matches(copy, hand)) return null;
        // Tool, shock and stripping roles ignore the tier multiplier; a NaN multiplier is also
        // reset to 1.0.
        double quality = TieredToolSystem.blockDamageMultiplier(hand, material);
        if (role == Role.TOOL_DRIVE || role == Role.SHOCK_HANDLING
                || role == Role.CAREFUL_STRIPPING) quality = 1.0;
        if (Double.isNaN(quality)) quality = 1.0;
        // reference is non-null here because role() returns null for a null reference.
        double own = reference.blockDamage(material, quality, powerAttack);
        double modified = role == Role.TOOL_DRIVE
                ? appendTool(base, own, owner.rank(role))
                : append(base, own, owner.rank(role));
        Quote quote = new Quote(level, player, hand, copy, slot, owner, modified);
        // A quote that fails its own revalidation is discarded.
        return quote.current() ? quote : null;
    }

    static double append(double baseDamage, double ownReference, int rank) {
        return BrawlingBlockSkill.append(baseDamage, ownReference, rank);
    }

    /**
     * Adds min(base, own) × 0.30 per rank for ranks 1 to 5: base 10, own 6, rank 3 gives 10 + 6 ×
     * 0.9 = 15.4; invalid input or a non-finite result returns the base unchanged.
     */
    static double appendTool(double baseDamage, double ownReference, int rank) {
        if (!Double.isFinite(baseDamage) || baseDamage <= 0.0
                || !Double.isFinite(ownReference) || ownReference <= 0.0
                || rank < 1 || rank > 5) return baseDamage;
        double result = baseDamage + Math.min(baseDamage, ownReference) * (rank * 0.30);
        return Double.isFinite(result) ? result : baseDamage;
    }

    /**
     * Requires the server thread, the same level, a living, present, non-spectator player without
     * instant build, still registered under its UUID as this same object.
     */
    private static boolean eligible(ServerLevel level, @Nullable ServerPlayer player) {
        return player != null && level.getServer().isSameThread() && player.level() == level
                && !player.isRemoved() && player.isAlive() && !player.isSpectator()
                && !player.getAbilities().instabuild
                && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player;
    }

    /**
     * Snapshot of one swing's bonus; damage is the combined value, and owner is compared by
     * equality for team checks.
     */
    record Quote(ServerLevel level, ServerPlayer player, ItemStack hand, ItemStack copy, int slot,
            CharacterSkillRanks.Snapshot owner, double damage) implements HeldBlockSkill {
        @Override public boolean matchesTeamOwner(CharacterSkillRanks.Snapshot candidate) {
            return owner.equals(candidate);
        }

        /**
         * The hand is checked before and after the snapshot lookup, so a change during the lookup
         * also invalidates the quote.
         */
        @Override public boolean current() {
            if (!currentHand()) return false;
            try {
                return CharacterProgressionApi.skillRanksSnapshot(level.getServer(), player.getUUID())
                        .filter(owner::equals).isPresent() && currentHand();
            } catch (RuntimeException unavailable) {
                return false;
            }
        }

        private boolean currentHand() {
            return eligible(level, player) && player.getMainHandItem() == hand
                    && player.getInventory().getSelectedSlot() == slot
                    && ItemStack.matches(copy, hand);
        }
    }
}
