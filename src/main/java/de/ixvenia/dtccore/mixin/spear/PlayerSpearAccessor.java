/*
 * Invoker that exposes Player's non-public getEnchantedDamage, which returns the damage against a
 * target for a given base damage and damage source.
 */
package de.ixvenia.dtccore.mixin.spear;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Player.class)
public interface PlayerSpearAccessor {
    @Invoker("getEnchantedDamage")
    float b7core$getEnchantedDamage(Entity target, float damage, DamageSource damageSource);
}
