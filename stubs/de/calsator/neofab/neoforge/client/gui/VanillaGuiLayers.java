// Stand-in for the loader's VanillaGuiLayers: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.client.gui;

import net.minecraft.resources.Identifier;

/** The ids of the game's own HUD layers. */
public final class VanillaGuiLayers {
    /**
     * Only the crosshair id is defined here, while the loader's class names every game HUD layer.
     */
    public static final Identifier CROSSHAIR = Identifier.withDefaultNamespace("crosshair");

    private VanillaGuiLayers() {
    }
}
