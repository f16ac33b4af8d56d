/*
 * Returns a player's clean-dressing skill rank for a butchering action, or 0 whenever it cannot be
 * confirmed. The player, connection, slot, held stack and tool profile are validated before,
 * between and after two snapshot reads. The rank counts only when both snapshots are equal. A
 * thread-local flag turns any nested query during a read into 0.
 */
package de.ixvenia.dtccore.server;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.survival.harvesting.ButcheringTools;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

final class CleanDressingSkill {
    /**
     * remove() in the finally block resets the flag to its initial false for the next call on this
     * thread.
     */
    private static final ThreadLocal<Boolean> READING = ThreadLocal.withInitial(() -> false);

    private CleanDressingSkill() {
    }

    /**
     * Returns 0 on any failed check, missing first snapshot, runtime exception, or snapshots that
     * differ.
     */
    static int confirmedRank(ServerPlayer player, ItemStack tool, InteractionHand hand,
        ButcheringTools.Profile profile) {
        // A re-entrant query during an ongoing read reports no rank.
        if (READING.get()) {
            return 0;
        }

        ServerLevel level = player.level();
        var connection = player.connection;
        int slot = player.getInventory().getSelectedSlot();
        // The copy lets current detect in-place changes to the same stack.
        ItemStack toolCopy = tool.copy();
        if (!current(player, level, connection, tool, toolCopy, hand, profile, slot)) {
            return 0;
        }

        READING.set(true);
        try {
            CharacterSkillRanks.Snapshot first = CharacterProgressionApi
                .skillRanksSnapshot(level.getServer(), player.getUUID()).orElse(null);
            if (first == null
                || !current(player, level, connection, tool, toolCopy, hand, profile, slot)) {
                return 0;
            }
            CharacterSkillRanks.Snapshot second = CharacterProgressionApi
                .skillRanksSnapshot(level.getServer(), player.getUUID()).orElse(null);
            // A missing second snapshot is passed on to stableRank as null.
            return !current(player, level, connection, tool, toolCopy, hand, profile, slot)
                ? 0 : stableRank(first, second);
        } catch (RuntimeException unavailable) {
            // Progression data is unavailable; treat it as no rank.
            return 0;
        } finally {
            READING.remove();
        }
    }

    /**
     * A null first snapshot always yields 0.
     */
    static int stableRank(CharacterSkillRanks.@Nullable Snapshot first,
        CharacterSkillRanks.@Nullable Snapshot second) {
        // Only a rank that stayed the same across both reads counts.
        return first != null && first.equals(second) ? first.rank(CharacterSkillRanks.Role.CLEAN_DRESSING) : 0;
    }

    /**
     * Creative-mode players are excluded. The tool must be the identical stack object, and its
     * profile must be suitable and equal to one derived from the stack afresh.
     */
    private static boolean current(ServerPlayer player, ServerLevel level,
        ServerGamePacketListenerImpl connection, ItemStack tool, ItemStack toolCopy,
        InteractionHand hand, ButcheringTools.Profile profile, int slot) {
        return level.getServer().isSameThread()
            && player.level() == level
            && !player.isRemoved()
            && player.isAlive()
            && !player.hasDisconnected()
            && !player.isSpectator()
            && !player.getAbilities().instabuild
            && player.connection == connection
            && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player
            // The very same, unchanged stack must still be held in the same slot.
            && player.getInventory().getSelectedSlot() == slot
            && player.getItemInHand(hand) == tool
            && ItemStack.matches(toolCopy, tool)
            && profile.suitable()
            && profile.equals(ButcheringTools.forStack(tool));
    }
}
