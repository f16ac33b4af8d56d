// Stand-in for the game's EntityRenderer: plain, only what b7_core calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

/**
 * Draws one kind of entity: extractRenderState copies what a frame needs from the entity into a
 * render state, submit hands the drawing to the collector. The base class draws nothing itself
 * (the game's shadow and name tag have no stand-in).
 */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public abstract S createRenderState();

    public void extractRenderState(T entity, S state, float partialTick) {
        state.ageInTicks = entity.tickCount + partialTick;
        state.isInvisible = entity.isInvisible();
        // Light is always full bright here, while the game computes packed block and sky light at
        // the entity's position.
        state.lightCoords = EntityRenderState.FULL_BRIGHT;
        state.outlineColor = 0;
    }

    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
    }
}
