// Stand-in for the game's AbstractContainerMenu: plain, only what b7_core calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A menu: a list of slots over containers plus the stack the cursor carries. */
public abstract class AbstractContainerMenu {
    public final int containerId;
    private final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slots.add(slot);
        return slot;
    }

    /** Adds the 27 main inventory slots, then the 9 hotbar slots. */
    protected void addStandardInventorySlots(Inventory inventory, int x, int y) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, 9 + row * 9 + column, x + column * 18, y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, x + column * 18, y + 58));
        }
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    /** Shift-click on a slot: moves its stack to the menu's other section. */
    public abstract ItemStack quickMoveStack(Player player, int index);

    /**
     * A click: PICKUP takes (button 0 all, button 1 half), places, merges or swaps with the carried
     * stack; QUICK_MOVE shift-moves the slot's stack.
     */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        // A click outside the menu, which Minecraft sends as -999, is ignored here. Minecraft
        // drops the carried stack instead.
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        // Any input other than QUICK_MOVE is handled as PICKUP here. QUICK_MOVE moves only once,
        // whereas Minecraft repeats quickMoveStack while it keeps returning a stack of the slot's
        // item.
        if (input == ContainerInput.QUICK_MOVE) {
            if (slot.mayPickup(player)) quickMoveStack(player, slotId);
            return;
        }
        ItemStack inSlot = slot.getItem();
        if (carried.isEmpty()) {
            if (!inSlot.isEmpty() && slot.mayPickup(player)) {
                // An output slot always gives its whole stack.
                int amount = button == 0 || !slot.mayPlace(inSlot) ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                ItemStack taken = slot.remove(amount);
                carried = taken;
                slot.onTake(player, taken);
            }
        } else if (inSlot.isEmpty()) {
            if (slot.mayPlace(carried)) {
                int amount = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried));
                slot.set(carried.split(amount));
            }
        } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
            if (slot.mayPlace(carried)) {
                int room = slot.getMaxStackSize(inSlot) - inSlot.getCount();
                int amount = Math.min(button == 0 ? carried.getCount() : 1, Math.max(0, room));
                inSlot.grow(amount);
                carried.shrink(amount);
            } else if (slot.mayPickup(player) && carried.getCount() + inSlot.getCount() <= carried.getMaxStackSize()) {
                // Result slots add their whole output to a matching carried stack.
                ItemStack taken = slot.remove(inSlot.getCount());
                carried.grow(taken.getCount());
                slot.onTake(player, taken);
            }
        } else if (slot.mayPlace(carried) && slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
            slot.set(carried);
            carried = inSlot;
        }
        if (carried.isEmpty()) carried = ItemStack.EMPTY;
    }

    /**
     * Moves the slot's stack into [start, end). Returns the stack as it was before, or EMPTY when
     * nothing moved. An output slot (one nothing may be placed into) gives its whole stack or
     * nothing, and reports the take on that stack before it is spread over the target slots.
     */
    protected ItemStack moveSlotStack(Player player, int index, int start, int end, boolean reverse) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        if (!slot.mayPlace(stack)) {
            if (roomFor(stack, start, end) < stack.getCount()) return ItemStack.EMPTY;
            ItemStack taken = slot.remove(stack.getCount());
            slot.onTake(player, taken);
            moveItemStackTo(taken, start, end, reverse);
            return before;
        }
        if (!moveItemStackTo(stack, start, end, reverse)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        return before;
    }

    // How many of the stack slots [start, end) can still take.
    private int roomFor(ItemStack stack, int start, int end) {
        int room = 0;
        for (int index = start; index < end; index++) {
            Slot slot = slots.get(index);
            ItemStack inSlot = slot.getItem();
            if (inSlot.isEmpty()) {
                if (slot.mayPlace(stack)) room += slot.getMaxStackSize(stack);
            } else if (ItemStack.isSameItemSameComponents(stack, inSlot)) {
                room += Math.max(0, slot.getMaxStackSize(inSlot) - inSlot.getCount());
            }
        }
        return room;
    }

    /**
     * Puts as much of the stack as fits into slots [start, end): first onto matching stacks, then into
     * empty slots. The stack shrinks by what moved; returns whether anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int step = 0; step < end - start && !stack.isEmpty(); step++) {
                Slot slot = slots.get(reverse ? end - 1 - step : start + step);
                ItemStack inSlot = slot.getItem();
                if (pass == 0 && !inSlot.isEmpty() && ItemStack.isSameItemSameComponents(stack, inSlot)) {
                    int room = slot.getMaxStackSize(inSlot) - inSlot.getCount();
                    if (room > 0) {
                        int amount = Math.min(room, stack.getCount());
                        // The slot's setChanged is never called after this merge. Minecraft calls
                        // it after every change in moveItemStackTo.
                        inSlot.grow(amount);
                        stack.shrink(amount);
                        moved = true;
                    }
                } else if (pass == 1 && inSlot.isEmpty() && slot.mayPlace(stack)) {
                    int amount = Math.min(slot.getMaxStackSize(stack), stack.getCount());
                    slot.set(stack.split(amount));
                    moved = true;
                }
            }
        }
        return moved;
    }

    /** A plain container of a fixed number of stacks, for crafting grids, results and furnace slots. */
    static class SlotContainer implements Container {
        private final ItemStack[] items;

        SlotContainer(int size) {
            this.items = new ItemStack[size];
            java.util.Arrays.fill(items, ItemStack.EMPTY);
        }

        @Override
        public int getContainerSize() {
            return items.length;
        }

        @Override
        public ItemStack getItem(int slot) {
            return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY;
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            if (slot >= 0 && slot < items.length) items[slot] = stack.isEmpty() ? ItemStack.EMPTY : stack;
        }
    }
}
