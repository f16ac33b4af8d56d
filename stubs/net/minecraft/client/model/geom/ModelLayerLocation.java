// Stand-in for the game's ModelLayerLocation: plain, only what b7_core calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

/** Names one baked layer: the model id and the layer within it (e.g. "main"). */
public record ModelLayerLocation(Identifier model, String layer) {
    @Override
    public String toString() {
        return model + "#" + layer;
    }
}
