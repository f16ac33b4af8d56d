/*
 * Wraps a server-side stonecutter click so that items the player takes from the result slot can be
 * confirmed and reported as an acquisition. clicked is the entry point: it checks the click is
 * eligible, builds a VanillaCraftReceiptProof and publishes it in a thread-local Context while the
 * original click runs. resultShiftMove and resultTaken act only while that context is set on the
 * same thread, so they add observations only when called during that click. Any mismatch or
 * exception marks the proof uncertain rather than interrupting the click, and the context is
 * cleared when clicked returns.
 */
package de.ixvenia.dtccore.crafting;

import de.ixvenia.dtccore.api.ConfirmedItemReceipt;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.item.ItemStack;

public final class VanillaStonecutterReceiptSession {
    /**
     * Holds the Context for the click running on this thread and is null outside clicked, which is
     * also how a nested click is detected.
     */
    private static final ThreadLocal<Context> ACTIVE = new ThreadLocal<>();
    /**
     * Compared with the runtime class name of slot 1, so only menus whose result slot is the
     * stonecutter's own slot class are eligible.
     */
    private static final String OWN_RESULT_SLOT = "net.minecraft.world.inventory.StonecutterMenu$2";

    private VanillaStonecutterReceiptSession() {}

    public static void clicked(AbstractContainerMenu menu, int slotId, int button, ContainerInput input,
            Player player, Runnable original) {
        // A click nested inside a tracked click cannot be attributed to either one, so the outer
        // proof is marked uncertain and the inner click runs untracked.
        Context existing = ACTIVE.get();
        if (existing != null) {
            existing.proof().uncertain();
            original.run();
            return;
        }

        boolean eligible;
        // VanillaStonecutterReceiptRoute.accepts judges the gathered facts: menu class, slot,
        // button, input kind, a non-spectator server player whose open menu is this one, and the
        // result slot class. Any exception while gathering them falls back to the plain click.
        try {
            eligible = VanillaStonecutterReceiptRoute.accepts(menu.getClass(), StonecutterMenu.class,
                    slotId, button,
                    input == ContainerInput.PICKUP,
                    input == ContainerInput.QUICK_MOVE,
                    player instanceof ServerPlayer server && !server.isSpectator()
                            && server.containerMenu == menu,
                    menu.getSlot(1).getClass().getName().equals(OWN_RESULT_SLOT));
        } catch (Throwable ignored) { original.run(); return; }
        if (!eligible) { original.run(); return; }

        StonecutterMenu stonecutter;
        ServerPlayer serverPlayer;
        VanillaCraftReceiptProof.Mode mode;
        ItemStack cursorBefore;
        try {
            stonecutter = (StonecutterMenu) menu;
            serverPlayer = (ServerPlayer) player;
            mode = input == ContainerInput.PICKUP
                    ? VanillaCraftReceiptProof.Mode.PICKUP
                    : VanillaCraftReceiptProof.Mode.QUICK_MOVE;
            // The carried stack is copied before the click so later changes cannot alter the
            // baseline; quick moves use EMPTY instead.
            cursorBefore = mode == VanillaCraftReceiptProof.Mode.PICKUP
                    ? menu.getCarried().copy() : ItemStack.EMPTY;
        } catch (Throwable ignored) { original.run(); return; }

        VanillaCraftReceiptProof<ItemStack> proof;
        try {
            proof = new VanillaCraftReceiptProof<>(mode, cursorBefore,
                    new VanillaCraftReceiptProof.View<>() {
                        @Override public boolean sameItemAndComponents(ItemStack left, ItemStack right) {
                            return ItemStack.isSameItemSameComponents(left, right);
                        }
                        @Override public int count(ItemStack stack) { return stack.getCount(); }
                        @Override public ItemStack cursorAfter() { return menu.getCarried().copy(); }
                    });
        } catch (Throwable ignored) { original.run(); return; }
        // The context must be set before complete runs the original click, because the slot hooks
        // look it up during that click.
        ACTIVE.set(new Context(stonecutter, serverPlayer, proof));
        try {
            // The callback reports the confirmed prototype and amount as the player's acquisition;
            // the finally block clears the context even if complete throws.
            proof.complete(original, ACTIVE::remove, confirmed -> {
                ConfirmedItemReceipt.confirmedPlayerAcquisition(serverPlayer,
                        confirmed.prototype(), confirmed.amount());
            });
        } finally {
            ACTIVE.remove();
        }
    }

    public static boolean resultShiftMove(StonecutterMenu menu, ItemStack source, int start, int end,
            boolean backwards, BooleanSupplier original) {
        // Only a quick move inside this same menu's tracked click, with a proof not yet uncertain,
        // is measured; anything else just runs the original move.
        Context context = ACTIVE.get();
        if (context == null || context.menu() != menu
                || context.proof().mode() != VanillaCraftReceiptProof.Mode.QUICK_MOVE
                || context.proof().isUncertain()) return original.getAsBoolean();
        // A move with an unexpected range or direction cannot be matched against player inventory
        // totals, so the proof becomes uncertain.
        if (!VanillaStonecutterReceiptRoute.matchesMove(start, end, backwards)) {
            context.proof().uncertain();
            return original.getAsBoolean();
        }
        ItemStack prototype;
        int sourceBefore;
        long before;
        try {
            // The source is snapshotted first because the original move shrinks it in place; the
            // before and after inventory totals of matching items show how many arrived.
            prototype = source.copy();
            sourceBefore = source.getCount();
            before = inventoryTotal(context.player(), prototype);
        } catch (Throwable ignored) { context.proof().uncertain(); return original.getAsBoolean(); }
        boolean moved = original.getAsBoolean();
        try {
            // If the source still holds items but of another kind, the counts no longer describe
            // one item.
            if (!source.isEmpty() && !ItemStack.isSameItemSameComponents(prototype, source)) {
                context.proof().uncertain();
                return moved;
            }
            context.proof().shiftMove(prototype, sourceBefore, source.getCount(), before,
                    inventoryTotal(context.player(), prototype), moved);
        } catch (Throwable ignored) { context.proof().uncertain(); }
        return moved;
    }

    public static void resultTaken(Slot slot, Player player, ItemStack carried) {
        Context context = ACTIVE.get();
        if (context == null) return;
        try {
            // The take must come from the tracked player and this menu's slot 1; otherwise it
            // belongs to something else.
            if (player != context.player() || context.menu().getSlot(1) != slot) {
                context.proof().uncertain();
                return;
            }
            // On pickup the carried stack after the take is what was received; on quick move the
            // amount comes from shiftMove, so the take is recorded as EMPTY with count 0.
            if (context.proof().mode() == VanillaCraftReceiptProof.Mode.PICKUP) {
                ItemStack taken = carried.copy();
                context.proof().took(taken, taken.getCount());
            } else {
                context.proof().took(ItemStack.EMPTY, 0);
            }
        } catch (Throwable ignored) { context.proof().uncertain(); }
    }

    /**
     * Sums the counts of stacks matching prototype over indices 0 to 35; for example, matching
     * stacks of 64 and 3 give 67. A null slot or negative count throws, which resultShiftMove
     * catches and turns into an uncertain proof.
     */
    private static long inventoryTotal(ServerPlayer player, ItemStack prototype) {
        long total = 0L;
        for (int index = 0; index < 36; index++) {
            ItemStack stack = player.getInventory().getItem(index);
            if (stack == null) throw new IllegalStateException("Missing inventory slot " + index);
            if (ItemStack.isSameItemSameComponents(prototype, stack)) {
                int count = stack.getCount();
                if (count < 0) throw new IllegalStateException("Negative inventory count");
                total += count;
            }
        }
        return total;
    }

    private record Context(StonecutterMenu menu, ServerPlayer player,
                           VanillaCraftReceiptProof<ItemStack> proof) {}
}
