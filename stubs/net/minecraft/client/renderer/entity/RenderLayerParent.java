// Stand-in for the game's RenderLayerParent: plain, only what b7_core calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/** A renderer that render layers draw on top of. */
public interface RenderLayerParent<S extends EntityRenderState, M extends Model<? super S>> {
    M getModel();
}
