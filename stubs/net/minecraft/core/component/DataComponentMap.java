// Stand-in for the game's DataComponentMap: plain, only what b7_core calls.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** An immutable map DataComponentType -> value (an item's default components). */
public final class DataComponentMap implements DataComponentGetter {
    private final Map<DataComponentType<?>, Object> values;

    private DataComponentMap(Map<DataComponentType<?>, Object> values) {
        this.values = values;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) values.get(type);
    }

    public Set<DataComponentType<?>> keySet() {
        return Collections.unmodifiableSet(values.keySet());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataComponentMap map && values.equals(map.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }

    /** Also readable as a getter, so defaults can be decided on what is set so far. */
    public static class Builder implements DataComponentGetter {
        private final Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();

        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(DataComponentType<? extends T> type) {
            return (T) values.get(type);
        }

        /** A null value removes the entry. */
        public <T> Builder set(DataComponentType<T> type, T value) {
            if (value == null) {
                values.remove(type);
            } else {
                values.put(type, value);
            }
            return this;
        }

        public DataComponentMap build() {
            return new DataComponentMap(Collections.unmodifiableMap(new LinkedHashMap<>(values)));
        }
    }
}
