/*
 * Decides, for one result-slot click, which item amounts the player provably received, and yields
 * nothing whenever the evidence is incomplete or inconsistent. In quick-move mode each shiftMove
 * measurement becomes a pending receipt that the next took call confirms. In pickup mode took
 * records the single taken stack, and the cursor is compared before and after. complete runs the
 * vanilla transaction first, then computes receipts, runs the supplied hook, and only then
 * notifies; once uncertain is set nothing clears it and the result is an empty list.
 */
package de.ixvenia.dtccore.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Server-side adapter over vanilla's result transaction ordering. */
public final class VanillaCraftReceiptProof<T>
{
    public enum Mode { PICKUP, QUICK_MOVE }

    public interface View<T>
    {
        boolean sameItemAndComponents(T first, T second);
        int count(T item);
        T cursorAfter();
    }

    public record Receipt<T>(T prototype, int amount) {}

    private final Mode mode;
    private final T cursorBefore;
    private final View<T> view;
    private final List<Receipt<T>> confirmed = new ArrayList<>();
    /**
     * Set by shiftMove and moved to confirmed by took; if still set at close, the last measured
     * move was never confirmed and no receipts are reported.
     */
    private Receipt<T> pending;
    private Receipt<T> pickupTake;
    private boolean uncertain;

    public VanillaCraftReceiptProof(Mode mode, T cursorBefore, View<T> view)
    {
        this.mode = mode;
        this.cursorBefore = cursorBefore;
        this.view = view;
    }

    public Mode mode() { return this.mode; }
    public void uncertain() { this.uncertain = true; }
    public boolean isUncertain() { return this.uncertain; }

    public void shiftMove(T prototype, int sourceBefore, int sourceAfter,
                          long inventoryBefore, long inventoryAfter, boolean moved)
    {
        // A second measurement before the first is confirmed, or any measurement in pickup mode,
        // breaks the move-then-take order this proof relies on.
        if (this.mode != Mode.QUICK_MOVE || this.pending != null || this.uncertain)
        {
            this.uncertain = true;
            return;
        }
        long removed = (long)sourceBefore - sourceAfter;
        long added = inventoryAfter - inventoryBefore;
        if (!moved && removed == 0 && added == 0)
        {
            return; // Nothing moved; the proof stays open.
        }
        // Example: source 16 to 0 removes 16 and inventory 5 to 21 adds 16, giving a pending
        // receipt of 16; adding 17 when 16 were removed, or moved false while counts changed,
        // marks uncertain. The amount recorded is the inventory gain.
        if (!moved || sourceBefore <= 0 || sourceAfter < 0 || removed <= 0L || added <= 0L
            || added > removed || added > Integer.MAX_VALUE)
        {
            this.uncertain = true;
            return;
        }
        this.pending = new Receipt<>(prototype, (int)added);
    }

    public void took(T taken, int beforeCount)
    {
        if (this.uncertain) return;
        if (this.mode == Mode.QUICK_MOVE)
        {
            if (this.pending == null)
            {
                this.uncertain = true;
                return;
            }
            this.confirmed.add(this.pending);
            this.pending = null;
            return;
        }
        // Pickup accepts exactly one take with a positive count; a second take or an empty one
        // voids the proof.
        if (this.pickupTake != null || beforeCount <= 0)
        {
            this.uncertain = true;
            return;
        }
        this.pickupTake = new Receipt<>(taken, beforeCount);
    }

    public void complete(Runnable original, Runnable beforeUncaughtNotice,
                         Consumer<Receipt<T>> notifier)
    {
        original.run(); // Exceptions from the vanilla transaction propagate unchanged.
        List<Receipt<T>> receipts = closeAfterNormalReturn();
        // Runs after receipts are fixed but before any notifier call; if original throws, neither
        // this hook nor the notifier runs.
        beforeUncaughtNotice.run();
        for (Receipt<T> receipt : receipts)
        {
            // A failing notifier is ignored so the remaining receipts are still delivered.
            try { notifier.accept(receipt); } catch (Throwable ignored) {}
        }
    }

    private List<Receipt<T>> closeAfterNormalReturn()
    {
        if (this.uncertain || this.pending != null) return List.of();
        // Non-throwing after vanilla has taken the item and given it to the player.
        try
        {
            if (this.mode == Mode.PICKUP)
            {
                if (this.pickupTake == null) return List.of();
                T item = this.pickupTake.prototype();
                T after = this.view.cursorAfter();
                int before = this.view.count(this.cursorBefore);
                int afterCount = this.view.count(after);
                if (before < 0 || afterCount < 0)
                {
                    return List.of();
                }
                // Example: a cursor holding 3 of the item before and 7 after, with 4 taken, gives
                // a receipt of 4; an empty cursor before (count 0) skips the sameness test, and a
                // gain above the taken count yields nothing.
                if (before != 0 && !this.view.sameItemAndComponents(item, this.cursorBefore))
                {
                    return List.of();
                }
                if (!this.view.sameItemAndComponents(item, after))
                {
                    return List.of();
                }
                long gain = (long)afterCount - before;
                if (gain <= 0L || gain > this.pickupTake.amount())
                {
                    return List.of();
                }
                return List.of(new Receipt<>(item, (int)gain));
            }
            List<Receipt<T>> grouped = new ArrayList<>();
            for (Receipt<T> receipt : this.confirmed)
            {
                int index = -1;
                for (int i = 0; i < grouped.size(); i++)
                {
                    if (this.view.sameItemAndComponents(grouped.get(i).prototype(), receipt.prototype()))
                    {
                        index = i;
                        break;
                    }
                }
                // Quick-move receipts of equal item and components are summed: 4 of A, 2 of B, 3
                // of A become 7 of A and 2 of B; an addExact overflow lands in the catch and
                // returns nothing.
                if (index < 0) grouped.add(receipt);
                else grouped.set(index,
                    new Receipt<>(receipt.prototype(), Math.addExact(grouped.get(index).amount(), receipt.amount())));
            }
            return List.copyOf(grouped);
        }
        catch (Throwable ignored)
        {
            return List.of();
        }
    }
}
