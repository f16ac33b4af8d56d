// Stand-in for the game's LevelChunkSection: plain, only what b7_core calls.
package net.minecraft.world.level.chunk;

public class LevelChunkSection {
}
