// Stand-in for the game's CraftingMenu: plain, only what b7_core calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Crafting table: slot 0 result, 1-9 the 3x3 grid, 10-45 the player inventory (10-36 main, 37-45 hotbar). */
public class CraftingMenu extends AbstractContainerMenu {
    private final SlotContainer craftSlots = new SlotContainer(9);
    private final SlotContainer resultSlots = new SlotContainer(1);

    public CraftingMenu(int containerId, Inventory inventory) {
        super(containerId);
        addSlot(new ResultSlot(inventory.player, craftSlots, resultSlots, 0, 124, 35));
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                addSlot(new Slot(craftSlots, column + row * 3, 30 + column * 18, 17 + row * 18));
            }
        }
        addStandardInventorySlots(inventory, 8, 84);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index == 0) return moveSlotStack(player, index, 10, 46, true);
        if (index >= 10 && index < 37) return moveSlotStack(player, index, 37, 46, false);
        if (index >= 37 && index < 46) return moveSlotStack(player, index, 10, 37, false);
        return moveSlotStack(player, index, 10, 46, false);
    }
}
