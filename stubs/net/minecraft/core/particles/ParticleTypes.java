// Stand-in for the game's ParticleTypes: plain, only what b7_core calls.
package net.minecraft.core.particles;

/**
 * These particle types are plain instances that are never registered, unlike the game's, which are
 * entries of the particle type registry.
 */
public class ParticleTypes {
    public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>();
    public static final SimpleParticleType CRIT = new SimpleParticleType();
    public static final SimpleParticleType DAMAGE_INDICATOR = new SimpleParticleType();
}
