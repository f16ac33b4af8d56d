package de.ixvenia.dtccore.api;

import de.ixvenia.dtccore.entity.CarcassEntity;
import de.ixvenia.dtccore.server.TimedInteractionService;

import net.minecraft.server.level.ServerPlayer;

/**
 * Public entry points for carcass harvesting, delegating to {@link TimedInteractionService}.
 */
public final class HarvestingApi {
    private HarvestingApi() {}

    /**
     * Tries to start a timed harvesting interaction.
     *
     * @param player harvesting player
     * @param carcass carcass to harvest
     * @return whether the interaction was started
     */
    public static boolean tryStart(ServerPlayer player, CarcassEntity carcass) {
        // This is pure delegation. Null handling and the result come from the service.
        return TimedInteractionService.tryStart(player, carcass);
    }

    /**
     * Cancels the player's timed interaction.
     *
     * @param player harvesting player
     * @return whether an interaction was cancelled
     */
    public static boolean cancel(ServerPlayer player) {
        // Cancellation is keyed by player only, not by carcass.
        return TimedInteractionService.cancelForPlayer(player);
    }
}
