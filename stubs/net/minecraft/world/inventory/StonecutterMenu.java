// Stand-in for the game's StonecutterMenu: plain, only what b7_core calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Stonecutter: slot 0 input, 1 result, 2-37 the player inventory (2-28 main, 29-37 hotbar). The
 * result slot is this class's second anonymous class (StonecutterMenu$2), as b7_core checks.
 */
public class StonecutterMenu extends AbstractContainerMenu {
    private final SlotContainer resultContainer = new SlotContainer(1);
    // Emptying the input leaves nothing to cut, so the result goes with it.
    private final SlotContainer container = new SlotContainer(1) {
        @Override
        public void setItem(int slot, ItemStack stack) {
            super.setItem(slot, stack);
            if (stack.isEmpty()) resultContainer.setItem(0, ItemStack.EMPTY);
        }
    };

    public StonecutterMenu(int containerId, Inventory inventory) {
        super(containerId);
        addSlot(new Slot(container, 0, 20, 33));
        addSlot(new Slot(resultContainer, 0, 143, 33) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            // Taking a cut result uses up one input item.
            @Override
            public void onTake(Player player, ItemStack stack) {
                ItemStack input = container.getItem(0);
                if (!input.isEmpty()) {
                    input.shrink(1);
                    if (input.isEmpty()) container.setItem(0, ItemStack.EMPTY);
                }
            }
        });
        addStandardInventorySlots(inventory, 8, 84);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index == 1) return moveSlotStack(player, index, 2, 38, true);
        if (index == 0) return moveSlotStack(player, index, 2, 38, false);
        // Any stack goes to the input here; the game moves only items with a stonecutting recipe.
        ItemStack moved = moveSlotStack(player, index, 0, 1, false);
        if (!moved.isEmpty()) return moved;
        return index < 29 ? moveSlotStack(player, index, 29, 38, false) : moveSlotStack(player, index, 2, 29, false);
    }
}
