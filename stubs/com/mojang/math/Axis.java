// Stand-in for the game's Axis: plain, only what b7_core calls.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis; each constant turns an angle into a quaternion about its unit vector. */
@FunctionalInterface
public interface Axis {
    Axis XP = radians -> new Quaternionf().rotationX(radians);
    Axis YP = radians -> new Quaternionf().rotationY(radians);
    Axis ZP = radians -> new Quaternionf().rotationZ(radians);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
