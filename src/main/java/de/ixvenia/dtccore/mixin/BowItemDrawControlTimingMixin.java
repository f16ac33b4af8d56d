/*
 * Lets DrawControlTiming decide the charge that the bow's release passes to the loader's
 * arrow-loose hook, whose int result flows back into releaseUsing.
 */
package de.ixvenia.dtccore.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.ixvenia.dtccore.archery.DrawControlTiming;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The bow's release hands its charge to DrawControlTiming, which scales it before the loader's
 * arrow-loose hook runs; remap is off for that hook because it is not a Minecraft class.
 */
@Mixin(BowItem.class)
abstract class BowItemDrawControlTimingMixin {
    /**
     * require and allow of 1 insist on exactly one such call in releaseUsing. The hook's owner is
     * named by string, so a renamed or moved hook class makes the injection fail at load instead
     * of being skipped.
     */
    @WrapOperation(
            method = "releaseUsing(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/level/Level;"
                    + "Lnet/minecraft/world/entity/LivingEntity;I)Z",
            at = @At(value = "INVOKE",
                    target = "Lde/calsator/neofab/neoforge/event/EventHooks;onArrowLoose(Lnet/minecraft/world/item/ItemStack;"
                            + "Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/player/Player;IZ)I",
                    remap = false),
            require = 1,
            allow = 1)
    private int dtc$arrowLoose(ItemStack stack, Level level, Player player, int charge, boolean hasAmmo,
            Operation<Integer> original) {
        // DrawControlTiming gets the raw charge and a function that calls the hook with whatever
        // charge it chooses. stack, level, player and hasAmmo pass through unchanged, and the
        // hook's result returns to releaseUsing.
        return DrawControlTiming.arrowLoose(stack, level, player, charge,
                adjusted -> original.call(stack, level, player, adjusted, hasAmmo));
    }
}
