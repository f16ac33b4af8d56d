/*
 * Carries a paid sweeping blow and lets one listener claim it only while the attack state is
 * unchanged. The constructor snapshots the level, tick, connection, both positions, the selected
 * slot and the held stack with a copy. current() compares these with the live world and also
 * requires the player to be sprinting, claim() succeeds once while current() holds, and close()
 * ends the event.
 */
package de.ixvenia.dtccore.api;

import net.neoforged.bus.api.Event;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Minecraft-confirmed paid sweeping-blow request. {@link #claim()} succeeds once while {@link #current()} holds;
 * current() rechecks player, target, hand and tick.
 */
public final class ConfirmedSweepingBlowEvent extends Event implements AutoCloseable {
    private final ServerPlayer player; private final LivingEntity target; private final CharacterSkillRanks.Snapshot paid;
    private final ServerLevel level; private final Object connection; private final ItemStack hand;
    private final ItemStack copy; private final int slot; private final long tick; private final Vec3 playerPosition; private final Vec3 targetPosition;
    /**
     * open is cleared by close(); claimed is set by the first successful claim().
     */
    private boolean open = true; private boolean claimed;

    public ConfirmedSweepingBlowEvent(ServerPlayer player, LivingEntity target, CharacterSkillRanks.Snapshot paid) {
        this.player = Objects.requireNonNull(player); this.target = Objects.requireNonNull(target);
        this.paid = Objects.requireNonNull(paid);
        // Rejects a paid rank for which SweepingBlowRules gives zero duration.
        if (SweepingBlowRules.duration(paid.rank(CharacterSkillRanks.Role.SWEEPING_BLOW)) == 0)
            throw new IllegalArgumentException("paid sweeping-blow rank");
        level = player.level(); connection = player.connection; tick = level.getGameTime();
        playerPosition = player.position(); targetPosition = target.position();
        // hand is kept for an identity check and copy for a content check, so swapping the stack
        // or changing it in place both fail current().
        hand = player.getMainHandItem(); copy = hand.copy(); slot = player.getInventory().getSelectedSlot();
    }

    public ServerPlayer player() { return player; } public LivingEntity target() { return target; }
    public CharacterSkillRanks.Snapshot paid() { return paid; }
    public int rank() { return paid.rank(CharacterSkillRanks.Role.SWEEPING_BLOW); }

    public boolean current() {
        MinecraftServer server = level.getServer();
        // Must hold in the captured tick on the server thread. The player has to keep sprinting
        // and must not be creative, spectating or riding, and the target must be alive, not allied
        // and not tagged as a trader.
        return open && tick >= 0L && tick <= Long.MAX_VALUE - 200L && server.isSameThread() && player.level() == level
                && target.level() == level && player.position().equals(playerPosition)
                && target.position().equals(targetPosition) && level.getGameTime() == tick
                && player.connection == connection && !player.hasDisconnected()
                && server.getPlayerList().getPlayer(player.getUUID()) == player
                && !player.isRemoved() && player.isAlive() && !player.isCreative() && !player.isSpectator()
                && player.isSprinting() && !player.isPassenger() && !target.isRemoved()
                && target.isAlive() && !player.isAlliedTo(target) && !target.isAlliedTo(player)
                && !target.entityTags().contains("b7_settlements.trader")
                && player.getMainHandItem() == hand && player.getInventory().getSelectedSlot() == slot
                && hand.getCount() == 1 && ItemStack.matches(copy, hand);
    }

    /**
     * There is no locking, but current() only succeeds on the server thread.
     */
    public boolean claim() { if (claimed || !current()) return false; claimed = true; return true; }
    @Override public void close() { open = false; }
}
