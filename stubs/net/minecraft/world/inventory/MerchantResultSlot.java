// Stand-in for the game's MerchantResultSlot: plain, only what b7_core calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The bought item of a trade: taken out, never placed into. */
public class MerchantResultSlot extends Slot {
    /**
     * Unlike the game's slot, taking the result here uses up no payment.
     */
    public MerchantResultSlot(Player player, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }
}
