// Stand-in for the game's GameType: plain, only what b7_core calls.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
