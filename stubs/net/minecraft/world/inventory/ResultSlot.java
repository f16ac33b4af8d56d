// Stand-in for the game's ResultSlot: plain, only what b7_core calls.
package net.minecraft.world.inventory;

import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The crafting result: nothing can be placed; taking it uses up one of each grid ingredient. */
public class ResultSlot extends Slot {
    private final Container craftSlots;

    public ResultSlot(Player player, Container craftSlots, Container result, int slot, int x, int y) {
        super(result, slot, x, y);
        this.craftSlots = craftSlots;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    /** Reports the craft (the loader's crafted event, while the grid still holds the ingredients), then uses them up. */
    @Override
    public void onTake(Player player, ItemStack stack) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player, stack, craftSlots));
        // Each ingredient only shrinks by one; the game also hands back recipe remainders, such as
        // the bucket left by a milk bucket.
        for (int index = 0; index < craftSlots.getContainerSize(); index++) {
            ItemStack ingredient = craftSlots.getItem(index);
            if (!ingredient.isEmpty()) {
                ingredient.shrink(1);
                if (ingredient.isEmpty()) {
                    craftSlots.setItem(index, ItemStack.EMPTY);
                }
            }
        }
    }
}
