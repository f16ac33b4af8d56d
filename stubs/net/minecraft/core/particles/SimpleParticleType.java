// Stand-in for the game's SimpleParticleType: plain, only what b7_core calls.
package net.minecraft.core.particles;

/** A particle kind without options: it is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
}
