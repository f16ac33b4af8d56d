// Stand-in for the game's CubeDeformation: plain, only what b7_core calls.
package net.minecraft.client.model.geom.builders;

/** How far a box grows outward on every side (negative shrinks it). */
public class CubeDeformation {
    /**
     * One grow value covers every side, while the game's deformation keeps one per axis.
     */
    final float grow;

    public CubeDeformation(float grow) {
        this.grow = grow;
    }
}
