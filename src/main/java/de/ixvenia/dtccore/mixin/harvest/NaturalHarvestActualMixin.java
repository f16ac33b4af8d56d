/*
 * Wraps the single playerDestroy call in the server's block-destroy path, so drops and effects run
 * inside a NaturalHarvestScope.Actual. The scope is opened with the level, player, position,
 * state, block entity and tool. It is a try-with-resources, so it closes whether the destroy
 * returns or throws, and completed() marks success only after the original call.
 */
package de.ixvenia.dtccore.mixin.harvest;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.ixvenia.dtccore.harvest.NaturalHarvestScope;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The player's destruction of the already removed block runs inside the natural-harvest actual
 * phase; require and allow of 1 fail loading unless destroyBlock makes exactly one such call.
 */
@Mixin(ServerPlayerGameMode.class)
public abstract class NaturalHarvestActualMixin {
    /**
     * A require of 1 fails loading when the target call is missing, and an allow of 1 fails it
     * when the call matches more than once. A changed destroyBlock therefore cannot silently skip
     * the scope or wrap a destruction twice.
     */
    @WrapOperation(
            method = "destroyBlock(Lnet/minecraft/core/BlockPos;)Z",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/block/Block;playerDestroy("
                            + "Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/player/Player;"
                            + "Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;"
                            + "Lnet/minecraft/world/level/block/entity/BlockEntity;Lnet/minecraft/world/item/ItemStack;)V"
            ),
            require = 1,
            allow = 1
    )
    private void dtc$actualDestruction(
            Block block,
            Level level,
            Player player,
            BlockPos position,
            BlockState state,
            BlockEntity blockEntity,
            ItemStack tool,
            Operation<Void> original
    ) {
        // The Actual is closed on every exit; completed() is reached only when playerDestroy
        // returns normally.
        try (NaturalHarvestScope.Actual actual = NaturalHarvestScope.actual(
                level, player, position, state, blockEntity, tool)) {
            // The original arguments are passed on unchanged; the wrapper only adds the scope
            // around the call.
            original.call(block, level, player, position, state, blockEntity, tool);
            actual.completed();
        }
    }
}
