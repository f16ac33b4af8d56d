// Stand-in for the game's PartPose: plain, only what b7_core calls.
package net.minecraft.client.model.geom;

/** Position (in model pixels) and rotation (radians, applied Z, Y, X) of a model part. */
public record PartPose(float x, float y, float z, float xRot, float yRot, float zRot) {
    /**
     * The game's pose also holds scale values, and this one holds none.
     */
    public static final PartPose ZERO = new PartPose(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);

    public static PartPose offset(float x, float y, float z) {
        return new PartPose(x, y, z, 0.0F, 0.0F, 0.0F);
    }
}
