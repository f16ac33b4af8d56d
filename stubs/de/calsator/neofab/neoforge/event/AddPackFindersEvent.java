// Stand-in for the loader's AddPackFindersEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.event;

import de.calsator.neofab.fml.event.IModBusEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.neoforged.bus.api.Event;

// Collects pack sources for one pack type; a source hands its packs to the consumer it is given.
public class AddPackFindersEvent extends Event implements IModBusEvent {
    private final PackType packType;
    private final List<Consumer<Consumer<Pack>>> sources = new ArrayList<>();

    public AddPackFindersEvent(PackType packType) {
        this.packType = packType;
    }

    public PackType getPackType() {
        return packType;
    }

    public void addRepositorySource(Consumer<Consumer<Pack>> source) {
        sources.add(source);
    }

    // Read by the start: the sources the mod added.
    public List<Consumer<Consumer<Pack>>> getRepositorySources() {
        return Collections.unmodifiableList(sources);
    }
}
