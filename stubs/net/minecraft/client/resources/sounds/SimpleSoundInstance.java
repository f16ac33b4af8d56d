// Stand-in for the game's SimpleSoundInstance: plain, only what b7_core calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound played once at the centre of a block. */
public class SimpleSoundInstance implements SoundInstance {
    private final SoundEvent sound;
    private final SoundSource source;
    private final float volume;
    private final float pitch;
    /**
     * Stored but never read here; the game's instance picks its sound variant with it when
     * resolved.
     */
    private final RandomSource random;
    private final double x;
    private final double y;
    private final double z;

    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch,
            RandomSource random, BlockPos pos) {
        this.sound = sound;
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
        this.random = random;
        this.x = pos.getX() + 0.5;
        this.y = pos.getY() + 0.5;
        this.z = pos.getZ() + 0.5;
    }

    @Override
    public String toString() {
        return sound + " (" + source + ") at " + x + ", " + y + ", " + z;
    }
}
