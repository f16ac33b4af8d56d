// Stand-in for the game's InventoryMenu: plain, only what b7_core calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The player's own menu: slot 0 result, 1-4 the 2x2 grid, 5-8 armour (head to feet), 9-35 main
 * inventory, 36-44 hotbar, 45 offhand.
 */
public class InventoryMenu extends AbstractContainerMenu {
    private final SlotContainer craftSlots = new SlotContainer(4);
    private final SlotContainer resultSlots = new SlotContainer(1);

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(0);
        addSlot(new ResultSlot(owner, craftSlots, resultSlots, 0, 154, 28));
        for (int row = 0; row < 2; row++) {
            for (int column = 0; column < 2; column++) {
                addSlot(new Slot(craftSlots, column + row * 2, 98 + column * 18, 18 + row * 18));
            }
        }
        // Inventory indices 39 (head) down to 36 (feet).
        for (int armor = 0; armor < 4; armor++) {
            // Any stack fits here; the game's armour slots take only matching armour.
            addSlot(new Slot(inventory, 39 - armor, 8, 8 + armor * 18));
        }
        addStandardInventorySlots(inventory, 8, 84);
        addSlot(new Slot(inventory, 40, 77, 62));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index == 0) return moveSlotStack(player, index, 9, 45, true);
        // Unlike the game, armour and shields never go to their own slots first.
        if (index >= 9 && index < 36) return moveSlotStack(player, index, 36, 45, false);
        if (index >= 36 && index < 45) return moveSlotStack(player, index, 9, 36, false);
        return moveSlotStack(player, index, 9, 45, false);
    }
}
