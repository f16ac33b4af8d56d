// Stand-in for the game's UVPair: plain, only what b7_core calls.
package net.minecraft.client.model.geom.builders;

/** Packs a texture coordinate pair into one long: the float bits of u high, of v low. */
public final class UVPair {
    private UVPair() {
    }

    public static long pack(float u, float v) {
        return (long) Float.floatToRawIntBits(u) << 32 | Float.floatToRawIntBits(v) & 0xFFFFFFFFL;
    }

    public static float unpackU(long packed) {
        return Float.intBitsToFloat((int) (packed >>> 32));
    }

    public static float unpackV(long packed) {
        return Float.intBitsToFloat((int) packed);
    }
}
