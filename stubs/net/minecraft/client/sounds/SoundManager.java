// Stand-in for the game's SoundManager: plain, only what b7_core calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

/** The sounds playing now; nothing is heard, play and stop only change the list. */
public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public void play(SoundInstance sound) {
        // A sound stays listed until stop, since nothing ends by itself here as game sounds do.
        playing.add(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    /** The sounds playing now, oldest first. */
    public List<SoundInstance> playingSounds() {
        return List.copyOf(playing);
    }
}
