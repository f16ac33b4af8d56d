// Stand-in for the game's ValueInput: plain, only what b7_core calls.
package net.minecraft.world.level.storage;

import java.util.Optional;

import com.mojang.serialization.Codec;

/** Where saved values are read from, by key; the fallback is returned when a key is absent. */
public interface ValueInput {
    boolean getBooleanOr(String key, boolean fallback);

    int getIntOr(String key, int fallback);

    long getLongOr(String key, long fallback);

    float getFloatOr(String key, float fallback);

    double getDoubleOr(String key, double fallback);

    String getStringOr(String key, String fallback);

    Optional<int[]> getIntArray(String key);

    <T> Optional<T> read(String key, Codec<T> codec);
}
