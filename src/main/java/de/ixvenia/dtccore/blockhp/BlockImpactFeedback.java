/*
 * Scales impact sound volume, pitch and particle count by the weapon class string of a
 * BlockDamageProfile; unknown classes fall to each switch's default. Volume and pitch are clamped,
 * particle count is not.
 */
package de.ixvenia.dtccore.blockhp;

import net.minecraft.world.level.block.SoundType;

public final class BlockImpactFeedback {
    private BlockImpactFeedback() {
    }

    /**
     * Volume is the sound's base volume times a tool factor, clamped to 0.65–1.35; base 1.0 with a
     * sledgehammer gives 1.18, and base 1.2 gives 1.416, clamped to 1.35.
     */
    public static float volume(final SoundType sound, final BlockDamageProfile damageProfile) {
        final float toolVolume = switch (damageProfile.weaponClass()) {
            case "sledgehammer" -> 1.18F;
            case "axe", "pickaxe", "normal_hammer", "repair_hammer" -> 1.02F;
            case "brawling" -> 1.08F;
            case "blade", "hand" -> 0.78F;
            default -> 0.90F;
        };
        return Math.max(0.65F, Math.min(1.35F, sound.getVolume() * toolVolume));
    }

    /**
     * The caller's variation also multiplies the result before clamping to 0.55–1.50; base 1.0 for
     * a blade with variation 1.1 gives 1.364, and a sledgehammer with 0.7 gives 0.504, raised to
     * 0.55.
     */
    public static float pitch(final SoundType sound, final BlockDamageProfile damageProfile, final float variation) {
        final float toolPitch = switch (damageProfile.weaponClass()) {
            case "sledgehammer" -> 0.72F;
            case "blunt" -> 0.84F;
            case "brawling" -> 0.88F;
            case "crowbar", "wrench" -> 1.08F;
            case "blade" -> 1.24F;
            default -> 1.0F;
        };
        return Math.max(0.55F, Math.min(1.50F, sound.getPitch() * toolPitch * variation));
    }

    public static int particleCount(final BlockDamageProfile damageProfile) {
        return switch (damageProfile.weaponClass()) {
            case "sledgehammer" -> 12;
            case "axe", "pickaxe" -> 8;
            case "normal_hammer", "repair_hammer", "blunt" -> 6;
            case "brawling" -> 7;
            case "blade", "hand" -> 3;
            default -> 5;
        };
    }
}
