/*
 * Moves the pose stack to the pivot plus the animation offset, rotates there about X, then Y, then
 * Z, and moves back by the pivot alone. The rotation is therefore centred on the pivot, while the
 * offset remains as a net translation. Changing the rotation order changes the resulting
 * orientation.
 */
package de.ixvenia.dtccore.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

/**
 * Applies a brawling pose to the pose stack, rotating around the given pivot.
 */
final class BrawlingHandTransform {
    private BrawlingHandTransform() {}

    static void apply(
            PoseStack pose,
            BrawlingAnimationMath.Pose animation,
            float pivotX,
            float pivotY,
            float pivotZ
    ) {
        pose.translate(
                pivotX + animation.x(),
                pivotY + animation.y(),
                pivotZ + animation.z()
        );
        pose.rotate(Axis.XP.rotation(animation.pitch()));
        pose.rotate(Axis.YP.rotation(animation.yaw()));
        pose.rotate(Axis.ZP.rotation(animation.roll()));
        pose.translate(-pivotX, -pivotY, -pivotZ);
    }
}
