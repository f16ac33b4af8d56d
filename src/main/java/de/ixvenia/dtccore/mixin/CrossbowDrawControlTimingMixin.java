/*
 * Routes the crossbow's charge duration through DrawControlTiming.crossbowDuration. That method
 * receives the stack, the shooter and a supplier that yields the vanilla duration in ticks.
 */
package de.ixvenia.dtccore.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.ixvenia.dtccore.archery.DrawControlTiming;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(CrossbowItem.class)
abstract class CrossbowDrawControlTimingMixin {
    @WrapMethod(method = "getChargeDuration(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/entity/LivingEntity;)I")
    private static int dtc$duration(ItemStack stack, LivingEntity shooter, Operation<Integer> original) {
        return DrawControlTiming.crossbowDuration(stack, shooter, () -> original.call(stack, shooter));
    }
}
