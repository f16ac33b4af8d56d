// Stand-in for the loader's RegisterGuiLayersEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.client.event;

import de.calsator.neofab.fml.event.IModBusEvent;
import de.calsator.neofab.neoforge.client.gui.GuiLayer;
import de.calsator.neofab.neoforge.client.gui.VanillaGuiLayers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;

import org.jspecify.annotations.Nullable;

/**
 * Builds the HUD's layer order, bottom to top, starting from the game's layers. Layers registered
 * above the same layer keep their registration order: each goes above the ones placed there
 * before it.
 */
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    /** One HUD layer; the game's own layers have no drawing here (null). */
    public record Layer(Identifier id, @Nullable GuiLayer layer, @Nullable Identifier placedAbove) {
    }

    private final List<Layer> layers = new ArrayList<>();

    public RegisterGuiLayersEvent() {
        // The list starts with only the crosshair layer. The loader's event starts with every HUD
        // layer of the game, so in this stub registering above any other game layer throws.
        layers.add(new Layer(VanillaGuiLayers.CROSSHAIR, null, null));
    }

    public void registerAbove(Identifier other, Identifier id, GuiLayer layer) {
        if (indexOf(id) >= 0) {
            throw new IllegalArgumentException("GUI layer " + id + " is already registered");
        }
        int index = indexOf(other);
        if (index < 0) {
            throw new IllegalArgumentException("No GUI layer " + other);
        }
        index++;
        while (index < layers.size() && other.equals(layers.get(index).placedAbove())) {
            index++;
        }
        layers.add(index, new Layer(id, layer, other));
    }

    private int indexOf(Identifier id) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).id().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /** All layers, bottom to top. */
    public List<Layer> getLayers() {
        return List.copyOf(layers);
    }
}
