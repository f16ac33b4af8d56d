// Stand-in for the game's MobEffectCategory: plain, only what b7_core calls.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL,
    HARMFUL,
    NEUTRAL
}
