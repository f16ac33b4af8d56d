// Stand-in for the game's WorldGenLevel: plain, only what b7_core calls.
package net.minecraft.world.level;

public interface WorldGenLevel extends BlockGetter {
}
