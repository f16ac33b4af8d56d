// Stand-in for the game's ModelPart: plain, only what b7_core calls.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.joml.Quaternionf;

/**
 * A baked model part: its cubes, its children by name and a pose the code sets and reads. The
 * pose it was baked with is kept, so resetPose can return to it.
 */
public final class ModelPart {
    /** One box in model pixels, already grown by its deformation; u/v is its texture offset. */
    public record Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ,
            int u, int v, boolean mirror) {
    }

    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public boolean visible = true;
    /** A part that skips drawing still passes its pose to its children. */
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = List.copyOf(cubes);
        this.children = Collections.unmodifiableMap(new LinkedHashMap<>(children));
    }

    public boolean hasChild(String name) {
        return children.containsKey(name);
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    /** This part first, then every descendant depth first in the order they were added. */
    public List<ModelPart> getAllParts() {
        List<ModelPart> parts = new ArrayList<>();
        collect(parts);
        return parts;
    }

    private void collect(List<ModelPart> parts) {
        parts.add(this);
        for (ModelPart child : children.values()) {
            child.collect(parts);
        }
    }

    public PartPose storePose() {
        return new PartPose(x, y, z, xRot, yRot, zRot);
    }

    public void loadPose(PartPose pose) {
        x = pose.x();
        y = pose.y();
        z = pose.z();
        xRot = pose.xRot();
        yRot = pose.yRot();
        zRot = pose.zRot();
    }

    /** Sets the pose this part returns to on resetPose, and takes it now. */
    public void setInitialPose(PartPose pose) {
        initialPose = pose;
        loadPose(pose);
    }

    public void resetPose() {
        loadPose(initialPose);
    }

    /** Moves the pose stack into this part's space (16 model pixels are one block). */
    public void translateAndRotate(PoseStack pose) {
        // No scale is applied after this, while the game's part also scales by its per-axis scale
        // values.
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            pose.rotate(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
    }
}
