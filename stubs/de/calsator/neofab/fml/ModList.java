// Stand-in for the loader's ModList: plain, only what b7_core calls.
package de.calsator.neofab.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

// The loaded mods; the start adds b7_core's container. Other mods are absent.
public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    public void add(ModContainer container) {
        containers.put(container.getModId(), container);
    }

    public boolean isLoaded(String modId) {
        return containers.containsKey(modId);
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }
}
