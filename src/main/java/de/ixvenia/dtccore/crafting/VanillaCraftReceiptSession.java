/*
 * Wraps a server-side click on the result slot of an exact crafting or player inventory menu so
 * that items the player verifiably received are reported to ConfirmedItemReceipt. clicked checks
 * the click, builds a proof, and publishes a per-thread context for the length of the vanilla
 * call. The move and take hooks, reached from inside that call, find the context and feed the
 * proof measurements. A click that fails a check, or a failure while gathering starting data, runs
 * vanilla unchanged, and faults during measurement only mark the proof uncertain.
 */
package de.ixvenia.dtccore.crafting;

import de.ixvenia.dtccore.api.ConfirmedItemReceipt;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.item.ItemStack;

/** Thin exact-class bridge over the pure vanilla result transaction proof. */
public final class VanillaCraftReceiptSession
{
    /**
     * Set only while clicked runs the vanilla transaction on this thread; hooks called at any
     * other time see null and pass straight through.
     */
    private static final ThreadLocal<Context> ACTIVE = new ThreadLocal<>();

    private record Context(AbstractContainerMenu menu, ServerPlayer player,
                           VanillaCraftReceiptRoute kind,
                           VanillaCraftReceiptProof<ItemStack> proof) {}

    private VanillaCraftReceiptSession() {}

    public static void clicked(AbstractContainerMenu menu, int slot, int button,
                               ContainerInput type, Player player, Runnable original)
    {
        Context previous = ACTIVE.get();
        // A click nested inside another on the same thread voids the outer proof and runs without
        // a proof of its own.
        if (previous != null)
        {
            previous.proof().uncertain();
            original.run();
            return;
        }

        final VanillaCraftReceiptRoute kind;
        final boolean active;
        try
        {
            kind = VanillaCraftReceiptRoute.forExactClass(
                menu.getClass(), CraftingMenu.class, InventoryMenu.class);
            // Only a button 0 or 1 pickup or quick move on slot 0, which must be a ResultSlot, of
            // the player's currently open menu qualifies; spectators are excluded.
            active = kind != VanillaCraftReceiptRoute.NONE
                && player instanceof ServerPlayer serverPlayer && !serverPlayer.isSpectator()
                && serverPlayer.containerMenu == menu
                && slot == 0 && button >= 0 && button <= 1
                && menu.getSlot(0) instanceof ResultSlot
                && (type == ContainerInput.PICKUP || type == ContainerInput.QUICK_MOVE);
        }
        catch (Throwable ignored)
        {
            original.run(); // This proof observes; it must not substitute unavailable data.
            return;
        }
        if (!active)
        {
            original.run();
            return;
        }
        final ServerPlayer serverPlayer;
        final VanillaCraftReceiptProof.Mode mode;
        final ItemStack cursorBefore;
        try
        {
            serverPlayer = (ServerPlayer)player;
            mode = type == ContainerInput.PICKUP ? VanillaCraftReceiptProof.Mode.PICKUP
                : VanillaCraftReceiptProof.Mode.QUICK_MOVE;
            // The cursor is copied before vanilla runs so the later comparison sees the old count;
            // quick move never reads it.
            cursorBefore = mode == VanillaCraftReceiptProof.Mode.PICKUP
                ? menu.getCarried().copy() : ItemStack.EMPTY;
        }
        catch (Throwable ignored)
        {
            original.run();
            return;
        }
        final VanillaCraftReceiptProof<ItemStack> proof;
        try
        {
            proof = new VanillaCraftReceiptProof<>(
                mode, cursorBefore,
                new VanillaCraftReceiptProof.View<>()
                {
                    @Override public boolean sameItemAndComponents(ItemStack first, ItemStack second)
                    { return ItemStack.isSameItemSameComponents(first, second); }

                    @Override public int count(ItemStack stack)
                    { return stack.getCount(); }

                    // Read at close time, after vanilla has updated the carried stack.
                    @Override public ItemStack cursorAfter()
                    { return menu.getCarried().copy(); }
                });
        }
        catch (Throwable ignored)
        {
            original.run();
            return;
        }

        ACTIVE.set(new Context(menu, serverPlayer, kind, proof));
        try
        {
            // ACTIVE::remove is the hook run before notifications, so listener code that clicks
            // again starts with no context; the finally block also clears it when vanilla throws.
            proof.complete(original, ACTIVE::remove, receipt ->
                ConfirmedItemReceipt.confirmedPlayerAcquisition(
                    serverPlayer, receipt.prototype(), receipt.amount()));
        }
        finally
        {
            ACTIVE.remove();
        }
    }

    public static boolean resultShiftMove(CraftingMenu menu, ItemStack source, int start, int end,
                                          boolean reverse, BooleanSupplier original)
    {
        return measuredResultMove(
            menu, VanillaCraftReceiptRoute.THREE_BY_THREE, source, start, end, reverse, original);
    }

    public static boolean inventoryResultShiftMove(InventoryMenu menu, ItemStack source, int start,
                                                   int end, boolean reverse,
                                                   BooleanSupplier original)
    {
        return measuredResultMove(
            menu, VanillaCraftReceiptRoute.TWO_BY_TWO, source, start, end, reverse, original);
    }

    private static boolean measuredResultMove(
        AbstractContainerMenu menu,
        VanillaCraftReceiptRoute kind,
        ItemStack source, int start, int end, boolean reverse, BooleanSupplier original)
    {
        Context context = ACTIVE.get();
        if (context == null || context.menu() != menu || context.kind() != kind
            || context.proof().mode() != VanillaCraftReceiptProof.Mode.QUICK_MOVE
            || context.proof().isUncertain())
        {
            return original.getAsBoolean();
        }
        // An unexpected range still runs vanilla, but the measurement can no longer be trusted.
        if (!kind.matchesMove(start, end, reverse))
        {
            context.proof().uncertain();
            return original.getAsBoolean();
        }

        final ItemStack prototype;
        final int sourceBefore;
        final long inventoryBefore;
        try
        {
            // Copied before vanilla runs because the move can shrink source in place; sourceBefore
            // and inventoryBefore are taken at the same point.
            prototype = source.copy();
            sourceBefore = source.getCount();
            inventoryBefore = inventoryTotal(context.player(), prototype);
        }
        catch (Throwable ignored)
        {
            context.proof().uncertain();
            return original.getAsBoolean();
        }

        // Outside the try, so exceptions from vanilla reach the caller instead of being swallowed.
        boolean moved = original.getAsBoolean();
        try
        {
            // If source now holds a different item, the before and after counts describe different
            // stacks and cannot be compared.
            if (!source.isEmpty() && !ItemStack.isSameItemSameComponents(prototype, source))
            {
                context.proof().uncertain();
                return moved;
            }
            context.proof().shiftMove(
                prototype, sourceBefore, source.getCount(),
                inventoryBefore, inventoryTotal(context.player(), prototype), moved);
        }
        catch (Throwable ignored)
        {
            context.proof().uncertain();
        }
        return moved;
    }

    public static void resultTaken(ResultSlot slot, Player player, ItemStack carried)
    {
        Context context = ACTIVE.get();
        if (context == null) return;
        try
        {
            // A take by another player or from a slot other than this menu's slot 0 does not
            // belong to the proof.
            if (player != context.player() || context.menu().getSlot(0) != slot)
            {
                context.proof().uncertain();
                return;
            }
            if (context.proof().mode() == VanillaCraftReceiptProof.Mode.PICKUP)
            {
                ItemStack taken = carried.copy();
                // In pickup mode the carried stack's count is the amount taken; in quick move the
                // take only confirms the pending measurement.
                context.proof().took(taken, taken.getCount());
            }
            else
            {
                context.proof().took(ItemStack.EMPTY, 0);
            }
        }
        catch (Throwable ignored)
        {
            context.proof().uncertain();
        }
    }

    /**
     * Sums matching counts over the first 36 player inventory slots into a long; a null slot or
     * negative count throws, which callers turn into an uncertain proof.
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
