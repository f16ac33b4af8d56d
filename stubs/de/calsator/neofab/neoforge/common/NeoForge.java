// Stand-in for the loader's NeoForge: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    // The game event bus (the real bus library); a bus from BusBuilder starts right away.
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}
