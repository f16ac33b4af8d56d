// Stand-in for the game's Fluid: plain, only what b7_core calls.
package net.minecraft.world.level.material;

public class Fluid {
    public boolean isSame(Fluid other) {
        return this == other;
    }
}
