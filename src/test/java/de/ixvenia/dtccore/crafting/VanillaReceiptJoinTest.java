/*
 * Drives the vanilla receipt sessions by hand. Each test passes the session's clicked method a
 * runnable that plays the hooks in the order a vanilla click would: the result move wrapped by
 * resultShiftMove (or its inventory variant), then the take of the result slot. It then reads the
 * amounts of the ConfirmedItemNoticePayload packets sent to the player. A notice is sent only when
 * a result move over the expected range and a take happen in the same tracked click. The
 * stonecutter case reports its take before the vanilla pickup.
 */
package de.ixvenia.dtccore.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.calsator.neofab.Start;
import de.ixvenia.dtccore.network.ConfirmedItemNoticePayload;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.inventory.FurnaceResultSlot;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/**
 * The result moves of the shift-click (the *ReceiptMoveMixin classes) and the takes of
 * the result slots (the *ResultSlotReceiptMixin classes), inside the clicks the receipt sessions wrap.
 */
class VanillaReceiptJoinTest {
    private static final Start START = Start.boot(Path.of("target", "test-server"), false);

    /** The vanilla move the move mixins hand on: the menu's own moveItemStackTo. */
    private static boolean move(AbstractContainerMenu menu, ItemStack stack, int start, int end) {
        // moveItemStackTo is protected, so it is reached by reflection. Its last argument, true,
        // fills the range from the end. Reflection failures become an AssertionError so the test
        // fails.
        try {
            Method move = AbstractContainerMenu.class.getDeclaredMethod(
                    "moveItemStackTo", ItemStack.class, int.class, int.class, boolean.class);
            move.setAccessible(true);
            return (boolean) move.invoke(menu, stack, start, end, true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns only the notice amounts, in the order they were sent.
     */
    private static List<Integer> notices(ServerPlayer player) {
        return player.connection.sentPayloads.stream().filter(ConfirmedItemNoticePayload.class::isInstance)
                .map(payload -> ((ConfirmedItemNoticePayload) payload).amount()).toList();
    }

    private static int sticks(ServerPlayer player) {
        int count = 0;
        // Slots 0 to 35 are the player's main inventory and hotbar, so only sticks that reached
        // the inventory are counted.
        for (int slot = 0; slot < 36; slot++) {
            if (player.getInventory().getItem(slot).is(Items.STICK)) count += player.getInventory().getItem(slot).getCount();
        }
        return count;
    }

    private static ServerPlayer crafter(String name) {
        ServerPlayer player = START.join(name, 9000.5, 64, 40.5);
        // The inventory menu is the baseline open menu; each test then opens its own menu with its
        // own container id.
        player.containerMenu = player.inventoryMenu;
        return player;
    }

    @Test
    void shiftClickedCraftingResultIsConfirmed() {
        ServerPlayer player = crafter("crafter");
        CraftingMenu menu = new CraftingMenu(1, player.getInventory());
        player.containerMenu = menu;
        Slot result = menu.getSlot(0);
        result.set(new ItemStack(Items.STICK, 4));
        // quickMoveStack of slot 0: the result moves into the inventory, then the result slot is taken.
        VanillaCraftReceiptSession.clicked(menu, 0, 0, ContainerInput.QUICK_MOVE, player, () -> {
            ItemStack source = result.getItem();
            // In a crafting menu slots 10 to 45 are the player's inventory (the end index 46 is
            // exclusive), which is the range a result shift-click uses. The vanilla move runs
            // inside the hook as the supplier.
            VanillaCraftReceiptSession.resultShiftMove(menu, source, 10, 46, true, () -> move(menu, source, 10, 46));
            VanillaCraftReceiptSession.resultTaken((ResultSlot) result, player, source);
        });
        // One notice of 4 is sent, and all 4 sticks end up in the inventory.
        assertEquals(List.of(4), notices(player));
        assertEquals(4, sticks(player));
    }

    @Test
    void shiftClickedInventoryAndFurnaceResultsAreConfirmed() {
        ServerPlayer player = crafter("smelter");
        InventoryMenu inventory = player.inventoryMenu;
        // Slot 0 of the player's inventory menu is its crafting result, and its shift-click range
        // is 9 to 44.
        Slot grid = inventory.getSlot(0);
        grid.set(new ItemStack(Items.STICK, 2));
        VanillaCraftReceiptSession.clicked(inventory, 0, 0, ContainerInput.QUICK_MOVE, player, () -> {
            ItemStack source = grid.getItem();
            VanillaCraftReceiptSession.inventoryResultShiftMove(inventory, source, 9, 45, true,
                    () -> move(inventory, source, 9, 45));
            VanillaCraftReceiptSession.resultTaken((ResultSlot) grid, player, source);
        });
        // In the furnace menu slot 2 is the result and 3 to 38 are the inventory slots, hence the
        // range 3 to 39.
        FurnaceMenu furnace = new FurnaceMenu(2, player.getInventory());
        player.containerMenu = furnace;
        Slot output = furnace.getSlot(2);
        output.set(new ItemStack(Items.COAL, 3));
        VanillaFurnaceReceiptSession.clicked(furnace, 2, 0, ContainerInput.QUICK_MOVE, player, () -> {
            ItemStack source = output.getItem();
            VanillaFurnaceReceiptSession.resultShiftMove(furnace, source, 3, 39, true, () -> move(furnace, source, 3, 39));
            VanillaFurnaceReceiptSession.resultTaken((FurnaceResultSlot) output, player, source);
        });
        // The notices accumulate on the same player: first the 2 sticks, then the 3 coal.
        assertEquals(List.of(2, 3), notices(player));
    }

    @Test
    void pickedUpStonecutterResultIsConfirmedWithWhatReachedTheCursor() {
        ServerPlayer player = crafter("cutter");
        StonecutterMenu menu = new StonecutterMenu(3, player.getInventory());
        player.containerMenu = menu;
        menu.getSlot(0).set(new ItemStack(Items.COBBLESTONE, 1));
        Slot result = menu.getSlot(1);
        result.set(new ItemStack(Items.BRICK, 2));
        // A brick is already on the cursor, so picking up the 2 results leaves 3 carried, while
        // the notice reports only the 2 taken.
        menu.setCarried(new ItemStack(Items.BRICK, 1));
        // The click takes the result onto the cursor; the slot's onTake reports what was taken.
        VanillaStonecutterReceiptSession.clicked(menu, 1, 0, ContainerInput.PICKUP, player, () -> {
            // A copy is reported so it still holds the count 2 from before the following click
            // moves the stack.
            VanillaStonecutterReceiptSession.resultTaken(result, player, result.getItem().copy());
            menu.clicked(1, 0, ContainerInput.PICKUP, player);
        });
        assertEquals(List.of(2), notices(player));
        assertEquals(3, menu.getCarried().getCount());
    }

    @Test
    void unexpectedMovesAndTakesConfirmNothing() {
        ServerPlayer player = crafter("unsure");
        CraftingMenu menu = new CraftingMenu(4, player.getInventory());
        player.containerMenu = menu;
        Slot result = menu.getSlot(0);
        // A move over another range than the result's spoils the click.
        result.set(new ItemStack(Items.STICK, 4));
        VanillaCraftReceiptSession.clicked(menu, 0, 0, ContainerInput.QUICK_MOVE, player, () -> {
            ItemStack source = result.getItem();
            // The range 37 to 45 differs from the result's 10 to 45, so the session does not count
            // this click. The vanilla move still runs and places the sticks.
            VanillaCraftReceiptSession.resultShiftMove(menu, source, 37, 46, true, () -> move(menu, source, 37, 46));
            VanillaCraftReceiptSession.resultTaken((ResultSlot) result, player, source);
        });
        // A measured move that is never taken is no receipt either, nor is a take without a move.
        result.set(new ItemStack(Items.STICK, 4));
        VanillaCraftReceiptSession.clicked(menu, 0, 0, ContainerInput.QUICK_MOVE, player, () -> {
            ItemStack source = result.getItem();
            VanillaCraftReceiptSession.resultShiftMove(menu, source, 10, 46, true, () -> move(menu, source, 10, 46));
        });
        result.set(new ItemStack(Items.STICK, 4));
        VanillaCraftReceiptSession.clicked(menu, 0, 0, ContainerInput.QUICK_MOVE, player,
                () -> VanillaCraftReceiptSession.resultTaken((ResultSlot) result, player, result.getItem()));
        // Outside a tracked click the hooks only pass the vanilla move through.
        ItemStack loose = new ItemStack(Items.STICK, 1);
        // Outside a tracked click this stick is still moved, and no notice follows.
        VanillaCraftReceiptSession.resultShiftMove(menu, loose, 10, 46, true, () -> move(menu, loose, 10, 46));
        assertEquals(List.of(), notices(player));
        // Nine sticks arrive: 4 from the spoiled-range click, 4 from the move that was never
        // taken, none from the take without a move, and 1 loose.
        assertEquals(9, sticks(player));
    }
}
