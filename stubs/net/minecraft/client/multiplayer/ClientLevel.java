// Stand-in for the game's ClientLevel: plain, only what b7_core calls.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * The client's copy of a level: a level whose isClientSide() is true. It also keeps the block
 * crack overlays shown, by breaker id.
 */
public class ClientLevel extends Level {
    private record Crack(BlockPos pos, int progress) {
    }

    private final Map<Integer, Crack> cracks = new HashMap<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /** Plays a sound at the block's centre through the client's sound manager. */
    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch,
            boolean distanceDelay) {
        // distanceDelay is ignored here, while the game delays a distant sound by how far it is
        // from the listener.
        Minecraft.getInstance().getSoundManager().play(
                new SimpleSoundInstance(sound, source, volume, pitch, getRandom(), pos));
    }

    /** Particles are not simulated in the stand-in. */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed) {
    }

    /** Shows crack stage 0 to 9 at the position for the breaker; any other stage removes it. */
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
        if (progress >= 0 && progress < 10) {
            cracks.put(breakerId, new Crack(pos.immutable(), progress));
        } else {
            cracks.remove(breakerId);
        }
    }

    /** The highest crack stage shown at the position, or -1 for none. */
    public int getDestroyProgress(BlockPos pos) {
        int progress = -1;
        for (Crack crack : cracks.values()) {
            if (crack.pos().equals(pos)) {
                progress = Math.max(progress, crack.progress());
            }
        }
        return progress;
    }

    /** One client tick: game and day time advance, every live entity ticks, removed ones are dropped. */
    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity entity : liveEntities()) {
            if (!entity.isRemoved()) entity.tick();
        }
        forgetRemovedEntities();
    }

    /** Marks a chunk section and its neighbours for re-meshing; the stand-in meshes nothing. */
    public void setSectionDirtyWithNeighbors(int sectionX, int sectionY, int sectionZ) {
    }
}
