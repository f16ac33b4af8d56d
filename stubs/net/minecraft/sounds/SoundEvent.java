// Stand-in for the game's SoundEvent: plain, only what b7_core calls.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** A sound id; a variable-range sound is heard 16 blocks, further when louder than 1. */
public final class SoundEvent {
    private final Identifier location;

    private SoundEvent(Identifier location) {
        this.location = location;
    }

    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location);
    }

    public float getRange(float volume) {
        return volume > 1.0F ? 16.0F * volume : 16.0F;
    }

    @Override
    public String toString() {
        return "SoundEvent[" + location + "]";
    }
}
