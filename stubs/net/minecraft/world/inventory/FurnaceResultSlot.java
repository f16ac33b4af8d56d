// Stand-in for the game's FurnaceResultSlot: plain, only what b7_core calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The furnace output: taken out, never placed into. */
public class FurnaceResultSlot extends Slot {
    public FurnaceResultSlot(Player player, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    /** Taking the output: the game awards the smelting experience here, which the stand-in has not. */
    @Override
    public void onTake(Player player, ItemStack stack) {
        super.onTake(player, stack);
    }
}
