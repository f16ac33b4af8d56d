/*
 * Keeps a bounded, ordered list of timed notices, where the supplied predicate decides when two
 * prototypes count as the same. Offering a matching prototype adds to that row's amount and
 * restarts its timer. A new prototype is appended, and the oldest row is dropped when the list is
 * full. `visible` returns a snapshot prefix of the rows. `onPresentationTick` must then receive
 * that same list, because it finds rows by identity and counts down only those that were actually
 * shown.
 */
package de.ixvenia.dtccore.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;

final class ItemNoticeQueue<T> {
    record Notice<T>(T prototype, long amount, long remainingTicks) {}

    private final int capacity;
    private final long displayTicks;
    private final BiPredicate<T, T> same;
    private final ArrayList<Notice<T>> rows = new ArrayList<>();

    ItemNoticeQueue(int capacity, long displayTicks, BiPredicate<T, T> same) {
        if (capacity <= 0 || displayTicks <= 0L)
            throw new IllegalArgumentException("Invalid item notice bounds");
        this.capacity = capacity;
        this.displayTicks = displayTicks;
        this.same = Objects.requireNonNull(same);
    }

    void offer(T prototype, long amount) {
        Objects.requireNonNull(prototype);
        if (amount <= 0L) throw new IllegalArgumentException("Invalid confirmed notice");
        for (int index = 0; index < rows.size(); ++index) {
            Notice<T> old = rows.get(index);
            if (same.test(old.prototype(), prototype)) {
                // A saturating add: the total stops at `Long.MAX_VALUE` instead of wrapping around
                // to a negative value.
                long total = old.amount() > Long.MAX_VALUE - amount
                        ? Long.MAX_VALUE : old.amount() + amount;
                rows.set(index, new Notice<>(old.prototype(), total, displayTicks));
                return;
            }
        }
        // Merging is checked first, so a matching offer never evicts anything; only a new row
        // pushes out the oldest one at index 0.
        if (rows.size() == capacity) rows.remove(0);
        rows.add(new Notice<>(prototype, amount, displayTicks));
    }

    List<Notice<T>> visible(int limit) {
        if (limit < 0) throw new IllegalArgumentException("Invalid visible row limit");
        return List.copyOf(rows.subList(0, Math.min(limit, rows.size())));
    }

    void onPresentationTick(boolean actuallyVisible, List<Notice<T>> presented) {
        if (!actuallyVisible) return;
        for (Notice<T> shown : presented) {
            for (int index = 0; index < rows.size(); ++index) {
                // Rows are matched by reference, so a row that `offer` replaced since `visible`
                // was called is not counted down.
                if (rows.get(index) != shown) continue;
                long remaining = shown.remainingTicks() - 1L;
                // With `displayTicks` of 3, a row goes 3, 2, 1 and is removed on its third visible
                // tick.
                if (remaining == 0L) rows.remove(index);
                else rows.set(index, new Notice<>(shown.prototype(), shown.amount(), remaining));
                break;
            }
        }
    }

    void clear() { rows.clear(); }
}
