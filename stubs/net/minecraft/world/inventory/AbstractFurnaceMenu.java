// Stand-in for the game's AbstractFurnaceMenu: plain, only what b7_core calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Furnace-like menu: slot 0 input, 1 fuel, 2 result, 3-38 the player inventory (3-29 main, 30-38 hotbar). */
public abstract class AbstractFurnaceMenu extends AbstractContainerMenu {
    private final SlotContainer container = new SlotContainer(3);

    protected AbstractFurnaceMenu(int containerId, Inventory inventory) {
        super(containerId);
        addSlot(new Slot(container, 0, 56, 17));
        addSlot(new Slot(container, 1, 56, 53));
        addSlot(new FurnaceResultSlot(inventory.player, container, 2, 116, 35));
        addStandardInventorySlots(inventory, 8, 84);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index == 2) return moveSlotStack(player, index, 3, 39, true);
        if (index < 2) return moveSlotStack(player, index, 3, 39, false);
        // From the inventory: into the input slot first, else between main and hotbar.
        ItemStack moved = moveSlotStack(player, index, 0, 1, false);
        // Any stack goes to the input slot here; the game sends only smeltable items there and
        // fuel to slot 1.
        if (!moved.isEmpty()) return moved;
        return index < 30 ? moveSlotStack(player, index, 30, 39, false) : moveSlotStack(player, index, 3, 30, false);
    }
}
