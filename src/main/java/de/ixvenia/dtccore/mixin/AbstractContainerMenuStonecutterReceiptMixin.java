/*
 * Wraps every AbstractContainerMenu click and routes it through VanillaStonecutterReceiptSession.
 * The session gets the menu, slot, button, input type and player, plus a callback for the wrapped
 * click. Since the wrapper does not call the original on its own, running the click is left to the
 * session.
 */
package de.ixvenia.dtccore.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.ixvenia.dtccore.crafting.VanillaStonecutterReceiptSession;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(AbstractContainerMenu.class)
abstract class AbstractContainerMenuStonecutterReceiptMixin {
    @WrapMethod(method = "clicked(IILnet/minecraft/world/inventory/ContainerInput;Lnet/minecraft/world/entity/player/Player;)V")
    private void dtcCore$stonecutterResultClick(int slot, int button, ContainerInput input, Player player,
            Operation<Void> original) {
        // This is one of three WrapMethod handlers on clicked. They nest, so this callback can
        // lead into the craft or furnace wrapper before reaching vanilla.
        VanillaStonecutterReceiptSession.clicked((AbstractContainerMenu) (Object) this, slot, button, input, player,
                () -> original.call(slot, button, input, player));
    }
}
