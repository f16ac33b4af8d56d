// Stand-in for the game's LayerDefinition: plain, only what b7_core calls.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

/** A mesh together with the size of the texture its box UVs refer to. */
public class LayerDefinition {
    private final MeshDefinition mesh;
    private final int textureWidth;
    private final int textureHeight;

    private LayerDefinition(MeshDefinition mesh, int textureWidth, int textureHeight) {
        this.mesh = mesh;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
    }

    public static LayerDefinition create(MeshDefinition mesh, int textureWidth, int textureHeight) {
        return new LayerDefinition(mesh, textureWidth, textureHeight);
    }

    /** Bakes a fresh part tree; every call gives new parts with their own poses. */
    public ModelPart bakeRoot() {
        // The texture size is not used here, while the game bakes the box UVs against it.
        return mesh.getRoot().bake();
    }

    @Override
    public String toString() {
        return "LayerDefinition[" + textureWidth + "x" + textureHeight + "]";
    }
}
