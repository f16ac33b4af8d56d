// Stand-in for the game's SoundInstance: plain, only what b7_core calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.util.RandomSource;

/** A sound the client plays. */
public interface SoundInstance {
    static RandomSource createUnseededRandom() {
        return RandomSource.create();
    }
}
