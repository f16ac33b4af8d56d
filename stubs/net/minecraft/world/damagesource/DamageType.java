// Stand-in for the game's DamageType: plain, only what b7_core calls.
package net.minecraft.world.damagesource;

/**
 * Only msgId and exhaustion; the game's record also has scaling, effects and death message type.
 */
public record DamageType(String msgId, float exhaustion) {
}
