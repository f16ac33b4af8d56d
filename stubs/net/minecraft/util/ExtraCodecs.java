// Stand-in for the game's ExtraCodecs: plain, only what b7_core calls.
package net.minecraft.util;

import com.mojang.serialization.Codec;

public class ExtraCodecs {
    /** Integers within [min, max], both inclusive. */
    public static Codec<Integer> intRange(int min, int max) {
        // Out-of-range values fail with the codec library's own error text, not the game's.
        return Codec.intRange(min, max);
    }
}
