/*
 * Brackets Projectile.spawnProjectile with draw-control shot bookkeeping. The method wrapper runs
 * first and hands DrawControlShots a supplier for the whole vanilla spawn. While that supplier
 * runs, the addFreshEntity call inside it reaches the second handler, so insert happens within a
 * spawn opened by the first. Both handlers are static because spawnProjectile is static.
 */
package de.ixvenia.dtccore.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.ixvenia.dtccore.archery.DrawControlShots;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The spawn of a projectile writes its draw-control receipt around the spawn, and the single
 * entity add inside it tells the receipt whether the level accepted the projectile.
 */
@Mixin(Projectile.class)
abstract class ProjectileDrawControlSpawnMixin {
    /**
     * The supplier replays the spawn with the original projectile, level, source stack and
     * adapter, and the projectile it returns comes back through DrawControlShots.
     */
    @WrapMethod(method = "spawnProjectile(Lnet/minecraft/world/entity/projectile/Projectile;"
            + "Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/item/ItemStack;Ljava/util/function/Consumer;)"
            + "Lnet/minecraft/world/entity/projectile/Projectile;")
    private static Projectile dtc$spawn(Projectile projectile, ServerLevel level, ItemStack spawnedFrom,
            Consumer<Projectile> adapter, Operation<Projectile> original) {
        return DrawControlShots.spawn(projectile, level,
                () -> original.call(projectile, level, spawnedFrom, adapter));
    }

    /**
     * require and allow of 1 mean spawnProjectile must contain exactly one addFreshEntity call.
     * Its boolean says whether the level took the entity.
     */
    @WrapOperation(
            method = "spawnProjectile(Lnet/minecraft/world/entity/projectile/Projectile;"
                    + "Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/item/ItemStack;Ljava/util/function/Consumer;)"
                    + "Lnet/minecraft/world/entity/projectile/Projectile;",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"),
            require = 1,
            allow = 1)
    private static boolean dtc$insert(ServerLevel level, Entity entity, Operation<Boolean> original) {
        // The entity is passed on unchanged; DrawControlShots runs around the vanilla add and
        // returns its result to spawnProjectile.
        return DrawControlShots.insert(level, entity, () -> original.call(level, entity));
    }
}
