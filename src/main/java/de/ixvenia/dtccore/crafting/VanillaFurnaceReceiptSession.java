/*
 * Applies the same receipt proof to result-slot clicks in furnace, blast furnace and smoker menus,
 * matched by exact class. clicked qualifies the click, stores menu, player and proof in a
 * thread-local context while vanilla runs, and reports proven receipts afterwards. resultShiftMove
 * measures each quick-move transfer and resultTaken confirms takes. Unlike the crafting bridge,
 * the result slot is index 2 and the move range is fixed inline, with no route enum.
 */
package de.ixvenia.dtccore.crafting;

import de.ixvenia.dtccore.api.ConfirmedItemReceipt;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AbstractFurnaceMenu;
import net.minecraft.world.inventory.BlastFurnaceMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.inventory.FurnaceResultSlot;
import net.minecraft.world.inventory.SmokerMenu;
import net.minecraft.world.item.ItemStack;

/** Thin exact-class bridge over the pure vanilla furnace result transaction proof. */
public final class VanillaFurnaceReceiptSession
{
    private static final ThreadLocal<Context> ACTIVE = new ThreadLocal<>();

    private record Context(AbstractFurnaceMenu menu, ServerPlayer player,
                           VanillaCraftReceiptProof<ItemStack> proof) {}

    private VanillaFurnaceReceiptSession() {}

    public static void clicked(AbstractContainerMenu menu, int slot, int button,
                               ContainerInput type, Player player, Runnable original)
    {
        Context previous = ACTIVE.get();
        // Re-entry on this thread while a click is already being observed voids that proof; the
        // inner click runs plainly.
        if (previous != null) { previous.proof().uncertain(); original.run(); return; }
        final boolean active;
        try
        {
            Class<?> menuClass = menu.getClass();
            // Subclasses of the three menu classes fail this identity check and are never
            // observed.
            active = (menuClass == FurnaceMenu.class || menuClass == BlastFurnaceMenu.class
                || menuClass == SmokerMenu.class)
                && player instanceof ServerPlayer serverPlayer && !serverPlayer.isSpectator()
                && serverPlayer.containerMenu == menu
                && slot == 2 && button >= 0 && button <= 1
                && menu.getSlot(2) instanceof FurnaceResultSlot
                && (type == ContainerInput.PICKUP || type == ContainerInput.QUICK_MOVE);
        }
        catch (Throwable ignored) { original.run(); return; }
        if (!active) { original.run(); return; }
        final AbstractFurnaceMenu furnace;
        final ServerPlayer serverPlayer;
        final VanillaCraftReceiptProof.Mode mode;
        final ItemStack cursorBefore;
        try
        {
            furnace = (AbstractFurnaceMenu)menu;
            serverPlayer = (ServerPlayer)player;
            mode = type == ContainerInput.PICKUP ? VanillaCraftReceiptProof.Mode.PICKUP
                : VanillaCraftReceiptProof.Mode.QUICK_MOVE;
            // Pickup compares the cursor later, so its starting stack is snapshotted now.
            cursorBefore = mode == VanillaCraftReceiptProof.Mode.PICKUP
                ? menu.getCarried().copy() : ItemStack.EMPTY;
        }
        catch (Throwable ignored) { original.run(); return; }
        final VanillaCraftReceiptProof<ItemStack> proof;
        try
        {
            proof = new VanillaCraftReceiptProof<>(mode, cursorBefore, new VanillaCraftReceiptProof.View<>()
            {
                @Override public boolean sameItemAndComponents(ItemStack first, ItemStack second)
                { return ItemStack.isSameItemSameComponents(first, second); }
                @Override public int count(ItemStack stack) { return stack.getCount(); }
                @Override public ItemStack cursorAfter() { return menu.getCarried().copy(); }
            });
        }
        catch (Throwable ignored) { original.run(); return; }

        ACTIVE.set(new Context(furnace, serverPlayer, proof));
        try
        {
            // The context is removed before notifications run and again in finally, so no later
            // hook on this thread reaches this proof.
            proof.complete(original, ACTIVE::remove, receipt ->
                ConfirmedItemReceipt.confirmedPlayerAcquisition(
                    serverPlayer, receipt.prototype(), receipt.amount()));
        }
        finally
        {
            ACTIVE.remove();
        }
    }

    public static boolean resultShiftMove(AbstractFurnaceMenu menu, ItemStack source, int start,
                                          int end, boolean reverse, BooleanSupplier original)
    {
        Context context = ACTIVE.get();
        // Moves outside an observed quick move on the same menu, or after the proof became
        // uncertain, pass straight to vanilla.
        if (context == null || context.menu() != menu
            || context.proof().mode() != VanillaCraftReceiptProof.Mode.QUICK_MOVE
            || context.proof().isUncertain())
        {
            return original.getAsBoolean();
        }
        // Only a reversed move over 3 to 39 is measurable; any other range voids the proof.
        if (start != 3 || end != 39 || !reverse) { context.proof().uncertain(); return original.getAsBoolean(); }
        final ItemStack prototype;
        final int sourceBefore;
        final long inventoryBefore;
        try
        {
            prototype = source.copy();
            sourceBefore = source.getCount();
            inventoryBefore = inventoryTotal(context.player(), prototype);
        }
        catch (Throwable ignored) { context.proof().uncertain(); return original.getAsBoolean(); }
        // Vanilla runs between the two inventory totals, and its exceptions propagate.
        boolean moved = original.getAsBoolean();
        try
        {
            if (!source.isEmpty() && !ItemStack.isSameItemSameComponents(prototype, source))
            { context.proof().uncertain(); return moved; }
            // Example: source 12 to 0 with inventory 4 to 16 records a pending receipt of 12 for
            // the prototype.
            context.proof().shiftMove(prototype, sourceBefore, source.getCount(),
                inventoryBefore, inventoryTotal(context.player(), prototype), moved);
        }
        catch (Throwable ignored) { context.proof().uncertain(); }
        return moved;
    }

    public static void resultTaken(FurnaceResultSlot slot, Player player, ItemStack carried)
    {
        Context context = ACTIVE.get();
        if (context == null) return;
        try
        {
            // The take must come from the context's player and this menu's slot 2.
            if (player != context.player() || context.menu().getSlot(2) != slot)
            {
                context.proof().uncertain(); return;
            }
            if (context.proof().mode() == VanillaCraftReceiptProof.Mode.PICKUP)
            {
                ItemStack taken = carried.copy();
                // The copied carried count is the amount vanilla handed over.
                context.proof().took(taken, taken.getCount());
            }
            else
            {
                context.proof().took(ItemStack.EMPTY, 0);
            }
        }
        catch (Throwable ignored) { context.proof().uncertain(); }
    }

    /**
     * Counts matching stacks across the first 36 inventory slots; throwing on a null slot or
     * negative count lets callers mark the proof uncertain.
     */
    private static long inventoryTotal(ServerPlayer player, ItemStack prototype)
    {
        long total = 0L;
        for (int i = 0; i < 36; i++)
        {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack == null) throw new IllegalStateException("Missing inventory slot " + i);
            if (ItemStack.isSameItemSameComponents(prototype, stack))
            {
                int count = stack.getCount();
                if (count < 0) throw new IllegalStateException("Negative inventory count");
                total += count;
            }
        }
        return total;
    }
}
