/*
 * Hands LivingEntity.hurtServer and its single incoming-damage hook call to
 * DrawControlDamageScope. The outer wrap gives living the entity, source and amount, plus a
 * supplier that runs the original method. The inner wrap gives incoming the victim and damage
 * container, plus a supplier for the original hook. The hook call sits inside hurtServer's body,
 * so incoming is reached only while the supplier given to living is running the original method.
 */
package de.ixvenia.dtccore.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;
import de.ixvenia.dtccore.archery.DrawControlDamageScope;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Leitet den Serverschaden und den eingehenden Schadenscontainer durch den DrawControl-Schadensbereich. */
@Mixin(LivingEntity.class)
public abstract class LivingDrawControlDamageMixin {
    @WrapMethod(method = "hurtServer(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)Z")
    private boolean dtc$entry(
            ServerLevel level, DamageSource source, float amount,
            Operation<Boolean> original
    ) {
        // Casting through Object is needed because the mixin class is not statically a
        // LivingEntity.
        return DrawControlDamageScope.living(
                (LivingEntity) (Object) this, source, amount,
                () -> original.call(level, source, amount));
    }

    /**
     * remap is false because the target belongs to a mod-loader class rather than mapped game
     * code; require and allow of 1 make application fail unless exactly one such call is found.
     */
    @WrapOperation(
            method = "hurtServer(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            at = @At(value = "INVOKE",
                    target = "Lde/calsator/neofab/neoforge/common/CommonHooks;onEntityIncomingDamage(Lnet/minecraft/world/entity/LivingEntity;Lde/calsator/neofab/neoforge/common/damagesource/DamageContainer;)Z",
                    remap = false),
            require = 1, allow = 1)
    private boolean dtc$container(
            LivingEntity victim, DamageContainer container,
            Operation<Boolean> original
    ) {
        return DrawControlDamageScope.incoming(
                victim, container, () -> original.call(victim, container));
    }
}
