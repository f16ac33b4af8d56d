// Stand-in for the loader's AddServerReloadListenersEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.event;

import de.calsator.neofab.neoforge.resource.ListenerKey;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.neoforged.bus.api.Event;

// Collects the data reload listeners by key, in order; the start feeds them from data/.
public class AddServerReloadListenersEvent extends Event {
    private final Map<ListenerKey<?>, SimpleJsonResourceReloadListener<?>> listeners = new LinkedHashMap<>();

    public AddServerReloadListenersEvent() {
    }

    public <T extends SimpleJsonResourceReloadListener<?>> void addRetainedListener(ListenerKey<T> key, T listener) {
        if (listeners.containsKey(key)) {
            throw new IllegalArgumentException("Duplicate reload listener key " + key);
        }
        listeners.put(key, listener);
    }

    public Map<ListenerKey<?>, SimpleJsonResourceReloadListener<?>> getListeners() {
        return Collections.unmodifiableMap(listeners);
    }
}
