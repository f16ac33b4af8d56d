// Stand-in for the game's LivingEntityRenderState: plain, only what b7_core calls.
package net.minecraft.client.renderer.entity.state;

/** Adds the look angles (degrees), walk animation and age of a living entity. */
public class LivingEntityRenderState extends EntityRenderState {
    public float xRot;
    public float yRot;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    public boolean isBaby;
}
