package b7port.b7_core;

import de.ixvenia.dtccore.inventory.BulkStackDefaults;

import net.neoforged.bus.api.IEventBus;

public final class B7KernVorgaben {

    private B7KernVorgaben() {
    }

    /**
     * Hooks the default-component handler of BulkStackDefaults into the event bus passed in.
     */
    public static void anmelden(IEventBus bus) {
        BulkStackDefaults.register(bus);
    }
}
