// Stand-in for the game's DataComponentPatch: plain, only what b7_core calls.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** The changes of a stack against its item's defaults: a value (set) or empty (removed) per type. */
public final class DataComponentPatch {
    private final Map<DataComponentType<?>, Optional<?>> changes;

    public DataComponentPatch(Map<DataComponentType<?>, Optional<?>> changes) {
        this.changes = new LinkedHashMap<>(changes);
    }

    public boolean isPatched(DataComponentType<?> type) {
        return changes.containsKey(type);
    }

    /** The patched value; null when the type is removed or not patched. */
    @SuppressWarnings("unchecked")
    public <T> T getPatch(DataComponentType<? extends T> type) {
        Optional<?> change = changes.get(type);
        return change == null ? null : (T) change.orElse(null);
    }
}
