/*
 * Turns a swing progress from 0 to 1 into a hand pose built from three overlapping phases: a
 * wind-up, a forward strike and a return arc. firstPerson weights the phases into a translation
 * and a rotation. observer yields rotation only, with zero translation. In both, x, yaw and roll
 * are mirrored for a negative hand side.
 */
package de.ixvenia.dtccore.client;

/** Maps swing progress to hand poses. */
final class BrawlingAnimationMath {
    record Pose(
            float x,
            float y,
            float z,
            float pitch,
            float yaw,
            float roll
    ) {}

    private record Phases(
            float load,
            float follow,
            float returnArc
    ) {}

    private BrawlingAnimationMath() {
    }

    static Pose firstPerson(
            float mainHandSide,
            float swingProgress
    ) {
        Phases p = phases(swingProgress);
        // Any negative value mirrors the pose; zero and positive values use the unmirrored
        // right-hand pose.
        float side = mainHandSide < 0.0F ? -1.0F : 1.0F;
        float x = side * (-0.09F * p.load
                + -0.17F * p.follow
                + 0.05F * p.returnArc);
        float y = 0.085F * p.load + 0.075F * p.follow
                - 0.055F * p.returnArc;
        float z = 0.16F * p.load + -0.60F * p.follow
                + 0.04F * p.returnArc;
        float pitch = -0.42F * p.follow + 0.26F * p.load;
        float yaw = side * (0.23F * p.load
                + -0.075F * p.follow);
        float roll = side * (0.10F * p.load
                + -0.08F * p.follow);
        return new Pose(x, y, z, pitch, yaw, roll);
    }

    static Pose observer(
            float mainHandSide,
            float swingProgress
    ) {
        Phases p = phases(swingProgress);
        float side = mainHandSide < 0.0F ? -1.0F : 1.0F;
        float pitch = -0.92F * p.follow + 0.32F * p.load;
        float yaw = side * (-0.41F * p.load
                + 0.07F * p.follow);
        float roll = side * (0.15F * p.load
                + -0.05F * p.follow);
        return new Pose(0.0F, 0.0F, 0.0F, pitch, yaw, roll);
    }

    /**
     * Non-finite progress acts as 0, and other values are clamped to 0..1. Load rises over 0–0.16,
     * then fades as follow rises over 0.16–0.40, and follow fades as settle rises over 0.40–1. At
     * 0.28, follow is 0.5 and load is 0.5. At 0.70, settle is 0.5, so returnArc peaks at 1 and
     * follow is 0.5. At 1.0, all three are 0.
     */
    private static Phases phases(float swingProgress) {
        float progress = Float.isFinite(swingProgress) ? clamp(swingProgress) : 0.0F;
        float follow = smooth((progress - 0.16F) / 0.24F);
        float settle = smooth((progress - 0.40F) / 0.60F);
        return new Phases(smooth(progress / 0.16F) * (1.0F - follow), follow * (1.0F - settle),
                4.0F * settle * (1.0F - settle));
    }

    /**
     * Smoothstep on the clamped input, 3x²−2x³: it gives 0 at 0, 0.5 at 0.5 and 1 at 1, with zero
     * slope at both ends.
     */
    private static float smooth(float value) {
        float x = clamp(value);
        return x * x * (3.0F - 2.0F * x);
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }
}
