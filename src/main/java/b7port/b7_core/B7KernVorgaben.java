package b7port.b7_core;

import de.ixvenia.dtccore.registry.ModItems;

import net.neoforged.bus.api.IEventBus;

public final class B7KernVorgaben {

    private B7KernVorgaben() {
    }

    /**
     * Hooks ModItems' default-component handler into the event bus passed in.
     */
    public static void anmelden(IEventBus bus) {
        bus.addListener(ModItems::onModifyDefaultComponents);
    }
}
