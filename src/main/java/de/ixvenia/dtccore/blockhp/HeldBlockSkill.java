/*
 * Defines a quote for damaging a block with the held item and picks between two skill sources,
 * brawling first and melee as the fallback. A quote carries its level, player and damage, and
 * current() must still hold before the quote is used.
 */
package de.ixvenia.dtccore.blockhp;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** A one-shot skill quote for a block hit with the held item; valid only while current() holds. */
interface HeldBlockSkill {
    ServerLevel level();

    ServerPlayer player();

    double damage();

    boolean current();

    boolean matchesTeamOwner(CharacterSkillRanks.Snapshot candidate);

    /** The brawling quote when there is one, else the melee quote. */
    static @Nullable HeldBlockSkill quote(ServerLevel level, @Nullable ServerPlayer player, ItemStack hand,
            BlockDamageProfile profile, BlockMaterial material, boolean power, double rawDamage) {
        // Brawling takes precedence; melee is asked only when brawling returns null, and when both
        // decline the whole quote is null.
        HeldBlockSkill brawling = BrawlingBlockSkill.quote(level, player, hand, profile, material, power, rawDamage);
        return brawling != null ? brawling : MeleeBlockSkill.quote(level, player, hand, profile, material, power, rawDamage);
    }
}
