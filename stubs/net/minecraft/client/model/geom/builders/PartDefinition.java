// Stand-in for the game's PartDefinition: plain, only what b7_core calls.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

/** A part of a mesh before baking: its boxes, pose and named children. */
public class PartDefinition {
    private final List<ModelPart.Cube> cubes;
    private final PartPose pose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(List<ModelPart.Cube> cubes, PartPose pose) {
        this.cubes = cubes;
        this.pose = pose;
    }

    /** Adds the child, replacing one of the same name (and with it that child's children). */
    public PartDefinition addOrReplaceChild(String name, CubeListBuilder builder, PartPose pose) {
        PartDefinition child = new PartDefinition(builder.cubes(), pose);
        // A replaced child's own children are dropped here, while the game's builder carries them
        // over to the new child.
        children.put(name, child);
        return child;
    }

    ModelPart bake() {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.bake()));
        ModelPart part = new ModelPart(cubes, baked);
        part.setInitialPose(pose);
        return part;
    }
}
