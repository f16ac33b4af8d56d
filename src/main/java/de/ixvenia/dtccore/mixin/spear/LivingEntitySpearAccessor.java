/*
 * Invoker that exposes LivingEntity's non-public getKnockback(Entity, DamageSource), so mixin code
 * can compute spear knockback.
 */
package de.ixvenia.dtccore.mixin.spear;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LivingEntity.class)
public interface LivingEntitySpearAccessor {
    @Invoker("getKnockback")
    float b7core$getKnockback(Entity entity, DamageSource damageSource);
}
