/*
 * Notifies the stonecutter receipt session of each take from the stonecutter's result slot.
 */
package de.ixvenia.dtccore.mixin;

import de.ixvenia.dtccore.crafting.VanillaStonecutterReceiptSession;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The stonecutter's result slot is its menu's second anonymous class. Each take is reported to
 * the stonecutter receipt session before vanilla handles it.
 */
@Mixin(targets = "net.minecraft.world.inventory.StonecutterMenu$2")
abstract class StonecutterResultSlotReceiptMixin {
    /**
     * The slot class has no source name, so the handler casts this to Slot, the nearest type it
     * can name. At HEAD the session sees the take before vanilla onTake does anything with it.
     */
    @Inject(method = "onTake(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/item/ItemStack;)V",
            at = @At("HEAD"))
    private void dtcCore$resultTaken(Player player, ItemStack carried, CallbackInfo info) {
        VanillaStonecutterReceiptSession.resultTaken((Slot) (Object) this, player, carried);
    }
}
