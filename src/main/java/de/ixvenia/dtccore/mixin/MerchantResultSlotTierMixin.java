/*
 * Before vanilla onTake handles a stack taken from a merchant's result slot, TieredToolSystem
 * assigns it a survival tier using the player's random source.
 */
package de.ixvenia.dtccore.mixin;

import de.ixvenia.dtccore.tier.TieredToolSystem;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantResultSlot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Assigns a survival tier to items taken from a merchant's result slot on the server. */
@Mixin(MerchantResultSlot.class)
public abstract class MerchantResultSlotTierMixin {
    /**
     * Injecting at HEAD tags the stack before vanilla's take handling sees it.
     */
    @Inject(method = "onTake", at = @At("HEAD"))
    private void dtc$assignPurchasedTier(Player player, ItemStack stack, CallbackInfo ci) {
        // The check limits assignment to the logical server, so client-side onTake calls leave the
        // stack untouched.
        if (!player.level().isClientSide()) {
            TieredToolSystem.assignSurvivalTier(stack, player.getRandom());
        }
    }
}
