// Stand-in for the game's EntitySpawnReason: plain, only what b7_core calls.
package net.minecraft.world.entity;

/**
 * The game defines many more reasons.
 */
public enum EntitySpawnReason {
    EVENT,
    COMMAND,
    SPAWNER
}
