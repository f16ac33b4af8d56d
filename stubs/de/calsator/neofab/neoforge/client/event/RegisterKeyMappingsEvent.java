// Stand-in for the loader's RegisterKeyMappingsEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.client.event;

import de.calsator.neofab.fml.event.IModBusEvent;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

/** Collects the key mappings (and their categories) a mod adds to the controls. */
public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping.Category> categories = new ArrayList<>();
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void registerCategory(KeyMapping.Category category) {
        if (categories.contains(category)) {
            throw new IllegalArgumentException("Key mapping category " + category.id() + " is already registered");
        }
        categories.add(category);
    }

    public void register(KeyMapping mapping) {
        // Here the mapping is only collected. The loader's event appends it to the game options'
        // key mappings.
        mappings.add(mapping);
    }

    public List<KeyMapping.Category> getCategories() {
        return List.copyOf(categories);
    }

    public List<KeyMapping> getKeyMappings() {
        return List.copyOf(mappings);
    }
}
