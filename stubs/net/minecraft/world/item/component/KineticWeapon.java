// Stand-in for the game's KineticWeapon: plain, only what b7_core calls.
package net.minecraft.world.item.component;

/** Marks an item with a charge (kinetic) attack; the stand-in runs no such attack. */
public record KineticWeapon() {
}
