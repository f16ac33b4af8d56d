// Stand-in for the game's MobCategory: plain, only what b7_core calls.
package net.minecraft.world.entity;

/**
 * The game's enum has more categories, among them AMBIENT and WATER_CREATURE.
 */
public enum MobCategory {
    MONSTER,
    CREATURE,
    WATER_AMBIENT,
    MISC
}
