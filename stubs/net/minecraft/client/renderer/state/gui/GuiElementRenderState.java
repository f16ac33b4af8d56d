// Stand-in for the game's GuiElementRenderState: plain, only what b7_core calls.
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.gui.render.TextureSetup;

/** A GUI element that builds its own vertices. */
public interface GuiElementRenderState {
    RenderPipeline pipeline();

    TextureSetup textureSetup();

    void buildVertices(VertexConsumer buffer);
}
