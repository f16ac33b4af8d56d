// Stand-in for the game's CollisionContext: plain, only what b7_core calls.
package net.minecraft.world.phys.shapes;

public class CollisionContext {
}
