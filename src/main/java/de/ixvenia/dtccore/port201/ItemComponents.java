/*
 * Routes component reads and writes through each DataComponentType, keeps per-stack custom data in
 * the stack's CompoundTag, and keeps default component values per item. Defaults live in a map of
 * maps that readers use without locking. Writers rebuild that map under LOCK and publish it in one
 * volatile write. Defaults keyed by a Supplier wait in PENDING and are resolved lazily by the next
 * getDefault or getDefaults call, once the supplier yields an item.
 */
package de.ixvenia.dtccore.port201;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Zugriffe auf Gegenstands-Komponenten. Eigene Daten liegen in 20.1 im NBT-Tag
 * des Stapels; Vorgabewerte je Gegenstand werden hier gesammelt.
 */
public final class ItemComponents {
    private static final Object LOCK = new Object();
    /**
     * Replaced as a whole on every change and never mutated after publication, so lock-free
     * readers always see a consistent snapshot; each per-item map is wrapped unmodifiable.
     */
    private static volatile Map<Item, Map<DataComponentType<?>, Object>> defaults = Collections.emptyMap();
    private static final List<PendingDefault<?>> PENDING = new ArrayList<>();
    /**
     * Lets getDefault and getDefaults skip resolvePending, and with it LOCK, when nothing is
     * queued; it is written only while LOCK is held.
     */
    private static volatile boolean hasPending = false;

    private ItemComponents() {
    }

    public static <T> T get(ItemStack stack, DataComponentType<T> type) {
        return type.get(stack);
    }

    public static <T> T getOrDefault(ItemStack stack, DataComponentType<T> type, T fallback) {
        return type.getOrDefault(stack, fallback);
    }

    public static boolean has(ItemStack stack, DataComponentType<?> type) {
        return type.has(stack);
    }

    public static <T> T set(ItemStack stack, DataComponentType<T> type, T value) {
        return type.set(stack, value);
    }

    public static <T> T remove(ItemStack stack, DataComponentType<T> type) {
        return type.remove(stack);
    }

    public static <T> T update(ItemStack stack, DataComponentType<T> type, T fallback, UnaryOperator<T> operator) {
        return type.update(stack, fallback, operator);
    }

    public static <T, U> T update(ItemStack stack, DataComponentType<T> type, T fallback, U argument, BiFunction<T, U, T> operator) {
        return type.update(stack, fallback, argument, operator);
    }

    public static boolean isSameItemSameComponents(ItemStack left, ItemStack right) {
        return ItemStack.m_150942_(left, right);
    }

    /**
     * Null and empty stacks hash to 0. Otherwise the item hash is combined with the tag hash, and
     * a null tag contributes 0 through Objects.hashCode.
     */
    public static int hashItemAndComponents(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return 0;
        }
        return 31 * stack.m_41720_().hashCode() + Objects.hashCode(stack.m_41783_());
    }

    /**
     * Never returns null: a null stack or a stack without a tag yields a fresh empty CompoundTag,
     * otherwise the tag's m_6426_ result.
     */
    public static CompoundTag customData(ItemStack stack) {
        CompoundTag tag = stack == null ? null : stack.m_41783_();
        return tag == null ? new CompoundTag() : tag.m_6426_();
    }

    /**
     * Null and empty stacks are ignored. The consumer edits the stack's tag in place, and the
     * check after the edit decides whether the stack's tag is reset to null.
     */
    public static void updateCustomData(ItemStack stack, Consumer<CompoundTag> edit) {
        if (stack == null || stack.m_41619_()) {
            return;
        }
        CompoundTag tag = stack.m_41784_();
        edit.accept(tag);
        if (tag.m_128456_()) {
            stack.m_41751_(null);
        }
    }

    public static void mergeCustomData(ItemStack stack, CompoundTag data) {
        updateCustomData(stack, tag -> tag.m_128391_(data));
    }

    /**
     * Copy-on-write under LOCK: both map levels are copied, the change is applied to the copies,
     * and the result is published by one volatile write. A null value removes the entry, and an
     * item left with no entries is dropped, so getDefaults then returns the empty map for it.
     */
    public static <T> void setDefault(ItemLike item, DataComponentType<T> type, T value) {
        Item resolved = item.m_5456_();
        synchronized (LOCK) {
            Map<Item, Map<DataComponentType<?>, Object>> next = new IdentityHashMap<>(defaults);
            Map<DataComponentType<?>, Object> perItem = new IdentityHashMap<>(next.getOrDefault(resolved, Collections.emptyMap()));
            if (value == null) {
                perItem.remove(type);
            } else {
                perItem.put(type, value);
            }
            if (perItem.isEmpty()) {
                next.remove(resolved);
            } else {
                next.put(resolved, Collections.unmodifiableMap(perItem));
            }
            defaults = next;
        }
    }

    /**
     * Only queues the entry; the supplier is not called here, so it can be registered before the
     * item exists.
     */
    public static <T> void setDefault(Supplier<? extends ItemLike> item, DataComponentType<T> type, T value) {
        synchronized (LOCK) {
            PENDING.add(new PendingDefault<>(item, type, value));
            hasPending = true;
        }
    }

    public static void modify(ItemLike item, Consumer<DefaultsBuilder> editor) {
        editor.accept(new DefaultsBuilder(item));
    }

    /**
     * Pending entries are resolved first. Returns null when the item has no defaults or lacks this
     * type. The cast is unchecked and relies on setDefault pairing each type with a value of its
     * own type.
     */
    public static <T> T getDefault(Item item, DataComponentType<T> type) {
        if (hasPending) {
            resolvePending();
        }
        Map<DataComponentType<?>, Object> perItem = defaults.get(item);
        return perItem == null ? null : (T) perItem.get(type);
    }

    public static Map<DataComponentType<?>, Object> getDefaults(Item item) {
        if (hasPending) {
            resolvePending();
        }
        return defaults.getOrDefault(item, Collections.emptyMap());
    }

    /**
     * Walks PENDING backwards so remove(i) never shifts an entry not yet visited, while add(0,
     * ...) keeps ready in registration order. Example: queued A, B, C with only B unresolved gives
     * i=2 → ready [C], i=1 → B stays, i=0 → ready [A, C], and hasPending stays true. A supplier
     * that throws or returns null stays queued for a later call. Resolved entries are applied
     * after LOCK is released, each through the ItemLike overload of setDefault.
     */
    @SuppressWarnings("unchecked")
    private static void resolvePending() {
        List<PendingDefault<?>> ready = new ArrayList<>();
        synchronized (LOCK) {
            for (int i = PENDING.size() - 1; i >= 0; i--) {
                PendingDefault<?> entry = PENDING.get(i);
                Item resolved = null;
                try {
                    ItemLike item = entry.item.get();
                    resolved = item == null ? null : item.m_5456_();
                } catch (RuntimeException ignored) {
                }
                if (resolved != null) {
                    entry.resolved = resolved;
                    ready.add(0, entry);
                    PENDING.remove(i);
                }
            }
            hasPending = !PENDING.isEmpty();
        }
        for (PendingDefault<?> entry : ready) {
            entry.apply();
        }
    }

    private static final class PendingDefault<T> {
        final Supplier<? extends ItemLike> item;
        final DataComponentType<T> type;
        final T value;
        /**
         * Set by resolvePending before apply runs; apply passes it on to setDefault.
         */
        Item resolved;

        PendingDefault(Supplier<? extends ItemLike> item, DataComponentType<T> type, T value) {
            this.item = item;
            this.type = type;
            this.value = value;
        }

        void apply() {
            ItemComponents.setDefault(resolved, type, value);
        }
    }

    /**
     * Each call writes through to setDefault at once; nothing is batched or rolled back.
     */
    public static final class DefaultsBuilder {
        private final ItemLike item;

        DefaultsBuilder(ItemLike item) {
            this.item = item;
        }

        public <T> DefaultsBuilder set(DataComponentType<T> type, T value) {
            ItemComponents.setDefault(item, type, value);
            return this;
        }

        /**
         * Removal is setDefault with a null value; castType exists only to satisfy the generic
         * signature.
         */
        public DefaultsBuilder remove(DataComponentType<?> type) {
            ItemComponents.setDefault(item, castType(type), null);
            return this;
        }

        @SuppressWarnings("unchecked")
        private static <T> DataComponentType<T> castType(DataComponentType<?> type) {
            return (DataComponentType<T>) type;
        }
    }
}
