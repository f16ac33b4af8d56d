/*
 * Cyclic harvest animation curves driven by entity age in ticks, each period mapped to a phase in
 * [0, 1) and shaped with a smoothstep ease. The curves give a skinning pull, a three-part chop
 * with a short impact pulse, and a sine saw stroke.
 */
package de.ixvenia.dtccore.client;

import net.minecraft.util.Mth;

/** Cyclic client-side harvest animation curves. */
final class HarvestMotion {
    static final float SKIN_PERIOD = 30; // 1.5s: pull, release.
    static final float CHOP_PERIOD = 20; // 1.0s: raise, strike, recover.
    static final float SAW_PERIOD = 12; // 0.6s saw loop.

    record Chop(float pitch, float raise, float impact) {}

    private HarvestMotion() {
    }

    /**
     * Keeps negative ages in range: -5 with period 20 gives -5, then 15, then 0.75.
     */
    private static float phase(float ageTicks, float period) {
        float phase = ageTicks % period;
        return (phase < 0 ? phase + period : phase) / period;
    }

    /**
     * Smoothstep 3x² - 2x³ on the clamped input; 0.5 maps to 0.5, with zero slope at both ends.
     */
    private static float ease(float value) {
        float clamped = Mth.clamp(value, 0, 1);
        return clamped * clamped * (3 - 2 * clamped);
    }

    /**
     * Eases up to 1 over the first 72% of the cycle, then back to 0; phase 0.36 gives 0.5.
     */
    static float skinPull(float ageTicks) {
        float phase = phase(ageTicks, SKIN_PERIOD);
        return phase < .72F
                ? ease(phase / .72F) : 1 - ease((phase - .72F) / .28F);
    }

    /**
     * Raises over phase 0-0.55 (swing -1 to -2.35), strikes linearly to -0.7 by 0.7, then eases
     * back to -1. Impact peaks at 1 at phase 0.72, is 0.6 at 0.68 and is clamped to 0 outside.
     */
    static Chop chop(float ageTicks) {
        float phase = phase(ageTicks, CHOP_PERIOD);
        float raise;
        float swing;
        if (phase < .55F) {
            raise = ease(phase / .55F);
            swing = Mth.lerp(raise, -1, -2.35F);
        } else if (phase < .7F) {
            float fall = (phase - .55F) / .15F;
            raise = 1 - fall;
            swing = Mth.lerp(fall, -2.35F, -.7F);
        } else {
            raise = 0;
            swing = Mth.lerp(ease((phase - .7F) / .3F), -.7F, -1);
        }
        float impact = phase >= .68F && phase < .82F
                ? 1 - Math.abs(phase - .72F) / .1F : 0;
        return new Chop(swing, raise, Math.max(0, impact));
    }

    /**
     * A full sine stroke from -1 to 1 every 12 ticks.
     */
    static float saw(float ageTicks) {
        return Mth.sin(phase(ageTicks, SAW_PERIOD) * (float) (Math.PI * 2));
    }
}
