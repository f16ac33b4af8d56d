// Stand-in for the game's ValueOutput: plain, only what b7_core calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

/** Where saved values are written, by key. */
public interface ValueOutput {
    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    void putDouble(String key, double value);

    void putString(String key, String value);

    void putIntArray(String key, int[] value);

    <T> void store(String key, Codec<T> codec, T value);
}
