// Stand-in for the loader's ModelEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.client.event;

import de.calsator.neofab.fml.event.IModBusEvent;
import net.minecraft.client.resources.model.BakingResult;
import net.neoforged.bus.api.Event;

public abstract class ModelEvent extends Event implements IModBusEvent {

    /** Posted after models are baked; the models in the result may be replaced. */
    public static class ModifyBakingResult extends ModelEvent {
        private final BakingResult bakingResult;

        public ModifyBakingResult(BakingResult bakingResult) {
            this.bakingResult = bakingResult;
        }

        public BakingResult getBakingResult() {
            return bakingResult;
        }
    }
}
