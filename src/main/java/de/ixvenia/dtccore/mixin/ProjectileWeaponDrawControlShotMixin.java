/*
 * Wraps the shared shoot method of bows and crossbows, so that the projectiles spawned inside it
 * run within a frame that DrawControlShots keeps for that weapon use.
 */
package de.ixvenia.dtccore.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.ixvenia.dtccore.archery.DrawControlShots;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;

import org.spongepowered.asm.mixin.Mixin;

/** Runs every bow and crossbow shot inside a draw-control shot frame for its weapon use. */
@Mixin(ProjectileWeaponItem.class)
abstract class ProjectileWeaponDrawControlShotMixin {
    /**
     * WrapMethod covers the whole shoot body, so every projectile spawned in it falls inside one
     * frame, for example the several arrows of a multishot crossbow. Only level, shooter, hand and
     * weapon reach DrawControlShots; projectiles, velocity, inaccuracy, critical and target go to
     * the vanilla call untouched.
     */
    @WrapMethod(method = "shoot(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LivingEntity;"
            + "Lnet/minecraft/world/InteractionHand;Lnet/minecraft/world/item/ItemStack;Ljava/util/List;FFZ"
            + "Lnet/minecraft/world/entity/LivingEntity;)V")
    private void dtc$shot(ServerLevel level, LivingEntity shooter, InteractionHand hand, ItemStack weapon,
            List<ItemStack> projectiles, float velocity, float inaccuracy, boolean critical, LivingEntity target,
            Operation<Void> original) {
        DrawControlShots.shoot(level, shooter, hand, weapon,
                () -> original.call(level, shooter, hand, weapon, projectiles, velocity, inaccuracy, critical, target));
    }
}
