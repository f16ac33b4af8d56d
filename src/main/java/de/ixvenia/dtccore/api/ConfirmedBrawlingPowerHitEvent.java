/*
 * Event carrying a player, a target and the paid rank of a brawling power hit. Its one-time claim
 * succeeds only while both entities are still valid in the same level.
 */
package de.ixvenia.dtccore.api;

import net.neoforged.bus.api.Event;

import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class ConfirmedBrawlingPowerHitEvent extends Event {
    private final ServerPlayer player;
    private final LivingEntity target;
    private final int paidRank;
    private boolean claimed;

    public ConfirmedBrawlingPowerHitEvent(
            ServerPlayer player, LivingEntity target, int paidRank) {
        this.player = Objects.requireNonNull(player);
        this.target = Objects.requireNonNull(target);
        // Ranks outside 2..5 throw in the constructor, so a rank of 1 or 6 never reaches
        // listeners.
        if (paidRank < 2 || paidRank > 5) {
            throw new IllegalArgumentException("brawling control rank");
        }
        this.paidRank = paidRank;
    }

    public ServerPlayer player() { return player; }

    public LivingEntity target() { return target; }

    public int paidRank() { return paidRank; }

    /**
     * Succeeds once, only on the server thread while the player is online, alive and not in
     * creative or spectator mode, and the target is alive in the player's level.
     */
    public boolean claim() {
        MinecraftServer server = player.level().getServer();
        // The player-list check compares by identity, so a ServerPlayer object that is no longer
        // the one listed for its UUID fails. A failed claim leaves claimed false, so a later call
        // can still succeed once the conditions hold.
        if (claimed || server == null || !server.isSameThread()
                || player.isRemoved() || !player.isAlive() || player.isCreative()
                || player.isSpectator()
                || server.getPlayerList().getPlayer(player.getUUID()) != player
                || target.isRemoved() || !target.isAlive() || target.level() != player.level()) {
            return false;
        }
        claimed = true;
        return true;
    }
}
