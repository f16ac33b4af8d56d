// Stand-in for the game's Slot: plain, only what b7_core calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** One place of a menu, backed by one index of a container. */
public class Slot {
    public final Container container;
    private final int slot;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    public void set(ItemStack stack) {
        // Unlike the game's slot, setting here does not mark the container changed.
        container.setItem(slot, stack);
    }

    public boolean mayPlace(ItemStack stack) {
        return true;
    }

    public boolean mayPickup(Player player) {
        return true;
    }

    public int getMaxStackSize(ItemStack stack) {
        return container.getMaxStackSize(stack);
    }

    /** Splits up to amount off the slot's stack; an emptied slot is cleared. */
    public ItemStack remove(int amount) {
        ItemStack stack = getItem();
        ItemStack taken = stack.split(amount);
        if (stack.isEmpty()) {
            set(ItemStack.EMPTY);
        }
        return taken;
    }

    /** Called after a player took the stack out of this slot. */
    public void onTake(Player player, ItemStack stack) {
    }
}
