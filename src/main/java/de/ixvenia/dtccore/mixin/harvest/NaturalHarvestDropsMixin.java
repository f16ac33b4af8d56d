/*
 * Wraps CommonHooks.handleBlockDrops so that a drop pass runs inside a NaturalHarvestScope.Drops
 * scope and reports its progress to it. The whole-method wrapper opens the scope and leaves the
 * original call to DirectHarvest.drops. The isCanceled wrapper marks the scope ready, and the
 * addFreshEntity wrapper reports each spawn at its call site with the accept result. Both inner
 * wrappers run only while the original body executes inside the open scope.
 */
package de.ixvenia.dtccore.mixin.harvest;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.neofab.neoforge.common.CommonHooks;
import de.calsator.neofab.neoforge.event.level.BlockDropsEvent;
import de.ixvenia.dtccore.harvest.DirectHarvest;
import de.ixvenia.dtccore.harvest.NaturalHarvestScope;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = CommonHooks.class, remap = false)
public abstract class NaturalHarvestDropsMixin {
    @WrapMethod(method = "handleBlockDrops")
    private static void dtc$ownActualDropCall(
            ServerLevel level,
            BlockPos position,
            BlockState state,
            BlockEntity blockEntity,
            List<ItemEntity> loot,
            Entity cause,
            ItemStack stack,
            Operation<Void> dispatch
    ) {
        // The try-with-resources closes the scope on every exit. completed() is reached only when
        // DirectHarvest.drops returns normally, so an exception closes the scope without marking
        // it completed. The argument array follows the wrapped method's parameter order, as
        // Operation.call expects.
        try (NaturalHarvestScope.Drops drops = NaturalHarvestScope.drops(
                level, position, state, blockEntity, cause, stack)) {
            DirectHarvest.drops(dispatch, new Object[] {level, position, state, blockEntity, loot, cause, stack});
            drops.completed();
        }
    }

    /**
     * Setting require and allow to 1 makes the mixin fail to apply unless handleBlockDrops
     * contains exactly one call to BlockDropsEvent.isCanceled.
     */
    @WrapOperation(
            method = "handleBlockDrops",
            at = @At(
                    value = "INVOKE",
                    target = "Lde/calsator/neofab/neoforge/event/level/BlockDropsEvent;isCanceled()Z",
                    remap = false
            ),
            require = 1,
            allow = 1
    )
    private static boolean dtc$afterAllDropListeners(BlockDropsEvent event, Operation<Boolean> original) {
        // The original answer is returned unchanged, so the cancel decision is not altered. Only
        // an uncanceled event reaches NaturalHarvestScope.ready.
        boolean canceled = original.call(event);
        if (!canceled) NaturalHarvestScope.ready(event);
        return canceled;
    }

    /**
     * remap is true here because addFreshEntity belongs to the game's ServerLevel and needs name
     * mapping, unlike the CommonHooks members.
     */
    @WrapOperation(
            method = "handleBlockDrops",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z",
                    remap = true
            ),
            require = 1,
            allow = 1
    )
    private static boolean dtc$confirmEmission(ServerLevel level, Entity entity, Operation<Boolean> add) {
        // The Object result is unboxed as Boolean, so a null from emission would throw a
        // NullPointerException. The same flag goes to emitted first, then to afterEmission, and is
        // returned so handleBlockDrops sees the unchanged result.
        boolean accepted = (Boolean) DirectHarvest.emission(add, new Object[] {level, entity});
        NaturalHarvestScope.emitted(level, entity, accepted);
        DirectHarvest.afterEmission(level, entity, accepted);
        return accepted;
    }
}
