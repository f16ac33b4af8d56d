// Stand-in for the loader's TagsUpdatedEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.event;

import net.neoforged.bus.api.Event;

// Tags were (re)bound. updateStaticData: whether data built from tags should be rebuilt.
public class TagsUpdatedEvent extends Event {
    private final boolean updateStaticData;

    public TagsUpdatedEvent(boolean updateStaticData) {
        this.updateStaticData = updateStaticData;
    }

    public boolean shouldUpdateStaticData() {
        return updateStaticData;
    }

    // The server (re)loaded its data packs; always rebuilds static data.
    public static class ServerDataLoad extends TagsUpdatedEvent {
        public ServerDataLoad() {
            super(true);
        }
    }
}
