// Stand-in for the game's ItemStackRenderState: plain, only what b7_core calls.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * The item model chosen for one stack in one display context. The stand-in has no model
 * geometry, so a filled state has an empty bounding box at its origin.
 */
public class ItemStackRenderState {
    private @Nullable Identifier model;
    private @Nullable ItemDisplayContext displayContext;

    public void clear() {
        model = null;
        displayContext = null;
    }

    public boolean isEmpty() {
        return model == null;
    }

    void set(Identifier model, ItemDisplayContext displayContext) {
        this.model = model;
        this.displayContext = displayContext;
    }

    public AABB getModelBoundingBox() {
        return new AABB(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
        if (!isEmpty()) {
            collector.submitItem(this, poseStack, light, overlay, outlineColor);
        }
    }

    @Override
    public String toString() {
        return isEmpty() ? "empty" : model + " (" + displayContext + ")";
    }
}
