// Stand-in for the game's CameraRenderState: plain, only what b7_core calls.
package net.minecraft.client.renderer.state.level;

/** What the renderers know about the camera this frame (nothing the stand-in draws needs). */
public class CameraRenderState {
}
