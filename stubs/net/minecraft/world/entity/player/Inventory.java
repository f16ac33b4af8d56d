// Stand-in for the game's Inventory: plain, only what b7_core calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import net.minecraft.network.protocol.game.ClientboundSetPlayerInventoryPacket;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

// Slots 0-35 are the main items (0-8 the hotbar); 36-39 feet, legs, chest, head; 40 the offhand.
// The equipment slots read and write the player's equipment.
public class Inventory implements Container, Iterable<ItemStack> {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    private static final EquipmentSlot[] EQUIPMENT_SLOTS = {
            EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.OFFHAND
    };

    public final Player player;
    // Fixed size: slots are set, never added or removed.
    private final List<ItemStack> items = Arrays.asList(emptySlots());
    private int selected;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
    }

    @Override
    public int getContainerSize() {
        return INVENTORY_SIZE + EQUIPMENT_SLOTS.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot >= 0 && slot < INVENTORY_SIZE) return items.get(slot);
        if (slot >= INVENTORY_SIZE && slot < getContainerSize()) return player.getItemBySlot(EQUIPMENT_SLOTS[slot - INVENTORY_SIZE]);
        return ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < INVENTORY_SIZE) items.set(slot, stack);
        else if (slot >= INVENTORY_SIZE && slot < getContainerSize()) player.setItemSlot(EQUIPMENT_SLOTS[slot - INVENTORY_SIZE], stack);
        else return;
        setChanged();
    }

    private static ItemStack[] emptySlots() {
        ItemStack[] slots = new ItemStack[INVENTORY_SIZE];
        Arrays.fill(slots, ItemStack.EMPTY);
        return slots;
    }

    public List<ItemStack> getNonEquipmentItems() {
        return items;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        // An out-of-range slot is silently ignored here. Minecraft's setSelectedSlot throws
        // IllegalArgumentException for a slot outside the hotbar.
        if (slot >= 0 && slot < 9) this.selected = slot;
    }

    public ItemStack getSelectedItem() {
        return items.get(selected);
    }

    public void setChanged() {
        timesChanged++;
    }

    public int getTimesChanged() {
        return timesChanged;
    }

    private boolean hasRemainingSpaceForItem(ItemStack slotStack, ItemStack stack) {
        return !slotStack.isEmpty() && ItemStack.isSameItemSameComponents(slotStack, stack)
                && slotStack.getCount() < getMaxStackSize(slotStack);
    }

    // The selected slot first, then the offhand, then slots 0-35; -1 when no stack has room.
    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getItem(selected), stack)) return selected;
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int slot = 0; slot < INVENTORY_SIZE; slot++) {
            if (hasRemainingSpaceForItem(items.get(slot), stack)) return slot;
        }
        return -1;
    }

    public int getFreeSlot() {
        for (int slot = 0; slot < INVENTORY_SIZE; slot++) {
            if (items.get(slot).isEmpty()) return slot;
        }
        return -1;
    }

    public boolean add(ItemStack stack) {
        return add(-1, stack);
    }

    // Moves as much of the stack as fits (into the given slot, or anywhere for -1) and shrinks the
    // given stack by it; true when anything was taken. A player with infinite materials (creative)
    // discards a stack none of which fits.
    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        // Damaged stacks are merged like any other stack here. Minecraft moves a damaged stack
        // whole, and only into an empty slot. No pickup pop animation is set here either.
        if (slot >= 0) {
            addInto(slot, stack);
        } else {
            while (!stack.isEmpty()) {
                int target = getSlotWithRemainingSpace(stack);
                if (target < 0) target = getFreeSlot();
                if (target < 0 || addInto(target, stack) == 0) break;
            }
        }
        if (stack.getCount() == before && player.hasInfiniteMaterials()) {
            stack.setCount(0);
            return true;
        }
        return stack.getCount() < before;
    }

    private int addInto(int slot, ItemStack stack) {
        ItemStack present = getItem(slot);
        if (present.isEmpty()) {
            int moved = Math.min(stack.getCount(), getMaxStackSize(stack));
            setItem(slot, stack.split(moved));
            return moved;
        }
        if (!ItemStack.isSameItemSameComponents(present, stack)) return 0;
        int moved = Math.min(stack.getCount(), getMaxStackSize(present) - present.getCount());
        if (moved <= 0) return 0;
        present.grow(moved);
        stack.shrink(moved);
        setChanged();
        return moved;
    }

    // Adds what fits; the rest is dropped at the player's feet (on the server side).
    public void placeItemBackInInventory(ItemStack stack, boolean sendPacket, Prediction prediction) {
        // sendPacket and prediction are ignored here. Minecraft sends an inventory update packet
        // for each changed slot when sendPacket is true. The leftover is spawned as a still item
        // with no pickup delay, where Minecraft throws it through Player.drop.
        add(stack);
        if (!stack.isEmpty() && !player.level().isClientSide()) {
            player.level().addFreshEntity(new ItemEntity(player.level(), player.getX(), player.getY(), player.getZ(), stack.copy()));
            stack.setCount(0);
        }
    }

    // Every slot in order, equipment included.
    @Override
    public Iterator<ItemStack> iterator() {
        List<ItemStack> all = new ArrayList<>(getContainerSize());
        for (int slot = 0; slot < getContainerSize(); slot++) all.add(getItem(slot));
        return all.iterator();
    }

    public ClientboundSetPlayerInventoryPacket createInventoryUpdatePacket(int slot) {
        return new ClientboundSetPlayerInventoryPacket(slot, getItem(slot).copy());
    }
}
