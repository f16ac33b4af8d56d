// Stand-in for the game's ParticleType: plain, only what b7_core calls.
package net.minecraft.core.particles;

/** A kind of particle; T is the options it is sent with. */
public class ParticleType<T extends ParticleOptions> {
}
