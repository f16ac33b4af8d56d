// Stand-in for the game's RandomSource: plain, only what b7_core calls.
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers; create(seed) repeats its sequence for the same seed. */
public interface RandomSource {
    /**
     * Only four methods here; the game's RandomSource also has nextLong, nextBoolean, setSeed,
     * fork and more.
     */
    int nextInt(int bound);

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    static RandomSource create() {
        return create(new Random().nextLong());
    }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            public float nextFloat() {
                return random.nextFloat();
            }

            public double nextDouble() {
                return random.nextDouble();
            }

            public double nextGaussian() {
                return random.nextGaussian();
            }
        };
    }
}
