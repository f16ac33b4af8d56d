// Stand-in for the loader's Bruecke: plain, only what b7_core calls.
package de.calsator.neofab;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.function.Consumer;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;

// Helpers of the relocated loader: listener registration with the event class named
// explicitly, and key mapping access.
public class Bruecke {
    public static <T extends Event> void addListener(IEventBus bus, Consumer<T> listener, Class<T> eventType) {
        bus.addListener(eventType, listener);
    }

    public static <T extends Event> void addListener(IEventBus bus, EventPriority priority, Consumer<T> listener,
            Class<T> eventType) {
        bus.addListener(priority, eventType, listener);
    }

    public static <T extends Event> void addListener(IEventBus bus, EventPriority priority, boolean receiveCanceled,
            Consumer<T> listener, Class<T> eventType) {
        bus.addListener(priority, receiveCanceled, eventType, listener);
    }

    // The key the mapping is bound to now.
    public static InputConstants.Key keyMappingKey(KeyMapping mapping) {
        return mapping.getKey();
    }

    // Whether the mapping's conflict context and modifier are active; the stand-in's mappings
    // have neither (they apply everywhere), so every mapping is active.
    public static boolean keyMappingAktiv(KeyMapping mapping) {
        // The mapping is never read; NeoForge's KeyMapping.isConflictContextAndModifierActive
        // returns false when the conflict context is inactive or the modifier is not held.
        return true;
    }
}
