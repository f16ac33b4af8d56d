// Stand-in for the game's ParticleOptions: plain, only what b7_core calls.
package net.minecraft.core.particles;

/** Any particle that can be sent to clients. */
public interface ParticleOptions {
}
