/*
 * Tells listeners about a finished construction upgrade: the player, the position, and the block
 * identifiers before and after.
 */
package de.ixvenia.dtccore.api;

import net.neoforged.bus.api.Event;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** A player's construction upgrade of the block at a position, from the previous to the upgraded block; immutable. */
public final class ConstructionUpgradeEvent extends Event {
    private final ServerPlayer player; private final BlockPos position; private final Identifier previousBlock;
    private final Identifier upgradedBlock;

    public ConstructionUpgradeEvent(ServerPlayer player, BlockPos pos,
                                    Identifier previousBlock, Identifier upgradedBlock) {
        // The position is made immutable so a mutable position from the caller cannot change it
        // later. The player and identifiers are stored as given, without null checks.
        this.player = player; position = pos.immutable(); this.previousBlock = previousBlock;
        this.upgradedBlock = upgradedBlock;
    }

    public ServerPlayer player() { return player; } public BlockPos position() { return position; }
    public Identifier previousBlock() { return previousBlock; }
    public Identifier upgradedBlock() { return upgradedBlock; }
}
