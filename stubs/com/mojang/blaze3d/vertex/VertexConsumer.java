// Stand-in for the game's VertexConsumer: plain, only what b7_core calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3x2f;

/** Receives vertices; each call returns the consumer so attributes can be chained. */
public interface VertexConsumer {
    VertexConsumer addVertexWith2DPose(Matrix3x2f pose, float x, float y);

    VertexConsumer setColor(int argb);
}
