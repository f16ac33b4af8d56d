// Stand-in for the game's EntityModelSet: plain, only what b7_core calls.
package net.minecraft.client.model.geom;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;

/**
 * The layer definitions the client knows, baked on request. The game's own layers
 * (minecraft namespace) have no geometry in the stand-in and bake to an empty root part; any
 * other layer must have been registered.
 */
public class EntityModelSet {
    private final Map<ModelLayerLocation, Supplier<LayerDefinition>> definitions;

    public EntityModelSet(Map<ModelLayerLocation, Supplier<LayerDefinition>> definitions) {
        this.definitions = Map.copyOf(definitions);
    }

    public ModelPart bakeLayer(ModelLayerLocation location) {
        Supplier<LayerDefinition> definition = definitions.get(location);
        if (definition != null) {
            return definition.get().bakeRoot();
        }
        // Unregistered minecraft layers bake to an empty root here, while the game bakes its own
        // layers with their full geometry.
        if (location.model().getNamespace().equals("minecraft")) {
            return LayerDefinition.create(new MeshDefinition(), 64, 64).bakeRoot();
        }
        throw new IllegalArgumentException("No model for layer " + location);
    }
}
