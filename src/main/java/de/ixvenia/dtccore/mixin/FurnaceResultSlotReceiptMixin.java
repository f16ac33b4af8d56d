/*
 * Notifies the furnace receipt session whenever a player takes items out of a furnace result slot.
 */
package de.ixvenia.dtccore.mixin;

import de.ixvenia.dtccore.crafting.VanillaFurnaceReceiptSession;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.FurnaceResultSlot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports each take of a furnace result to the furnace receipt session before vanilla handles it. */
@Mixin(FurnaceResultSlot.class)
abstract class FurnaceResultSlotReceiptMixin {
    /**
     * Injecting at HEAD means the session sees the player and the taken stack before any of
     * vanilla onTake runs. The injection is not cancellable, so it cannot stop the take.
     */
    @Inject(method = "onTake(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/item/ItemStack;)V",
            at = @At("HEAD"))
    private void dtcCore$resultTaken(Player player, ItemStack carried, CallbackInfo info) {
        VanillaFurnaceReceiptSession.resultTaken((FurnaceResultSlot) (Object) this, player, carried);
    }
}
