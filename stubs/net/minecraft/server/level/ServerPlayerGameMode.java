// Stand-in for the game's ServerPlayerGameMode: plain, only what b7_core calls.
package net.minecraft.server.level;

import de.calsator.neofab.neoforge.common.CommonHooks;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

// A server player's game mode (and the abilities it grants) and breaking blocks as that player.
public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameType = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
        applyAbilities();
    }

    public GameType getGameModeForPlayer() {
        return gameType;
    }

    // True when the mode changed.
    public boolean changeGameModeForPlayer(GameType gameType) {
        if (this.gameType == gameType) return false;
        this.gameType = gameType;
        applyAbilities();
        return true;
    }

    private void applyAbilities() {
        // Flight is left alone here, while the game's mode change also grants flying in creative
        // and spectator and clears it in the other modes.
        Abilities abilities = player.getAbilities();
        abilities.instabuild = gameType == GameType.CREATIVE;
        abilities.invulnerable = gameType == GameType.CREATIVE || gameType == GameType.SPECTATOR;
        abilities.mayBuild = gameType == GameType.SURVIVAL || gameType == GameType.CREATIVE;
    }

    // Breaks the block at once: refused for air, for spectators and where the player may not
    // build; the loader's break event is posted first and a cancel keeps the block; drops only
    // outside creative mode, where the block then has the player's destruction with the tool as it
    // was before the break.
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || gameType == GameType.SPECTATOR || !player.getAbilities().mayBuild) return false;
        if (CommonHooks.fireBlockBreak(level, gameType, player, pos, state).isCanceled()) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        ItemStack tool = player.getMainHandItem().copy();
        boolean removed = level.destroyBlock(pos, !player.getAbilities().instabuild, player);
        if (removed && !player.getAbilities().instabuild) {
            state.getBlock().playerDestroy(level, player, pos, state, blockEntity, tool);
        }
        return removed;
    }
}
