// Stand-in for the game's DataComponentGetter: plain, only what b7_core calls.
package net.minecraft.core.component;

/** Something that holds data components (a stack, a component map). */
public interface DataComponentGetter {
    /** The value, or null when absent. */
    <T> T get(DataComponentType<? extends T> type);

    default <T> T getOrDefault(DataComponentType<? extends T> type, T defaultValue) {
        T value = get(type);
        return value != null ? value : defaultValue;
    }

    default boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }
}
