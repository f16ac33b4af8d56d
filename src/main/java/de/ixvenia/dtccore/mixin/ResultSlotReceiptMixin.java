/*
 * Reports every take from a crafting result slot to the craft receipt session, for the crafting
 * table and the inventory grid alike.
 */
package de.ixvenia.dtccore.mixin;

import de.ixvenia.dtccore.crafting.VanillaCraftReceiptSession;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports each take of a crafting result to the craft receipt session before vanilla handles it. */
@Mixin(ResultSlot.class)
abstract class ResultSlotReceiptMixin {
    /**
     * At HEAD the session gets the slot, player and taken stack before vanilla onTake uses up the
     * grid ingredients. The hook is not cancellable, so it cannot stop the take.
     */
    @Inject(method = "onTake(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/item/ItemStack;)V",
            at = @At("HEAD"))
    private void dtcCore$resultTaken(Player player, ItemStack carried, CallbackInfo info) {
        VanillaCraftReceiptSession.resultTaken((ResultSlot) (Object) this, player, carried);
    }
}
