// Stand-in for the game's PiercingWeapon: plain, only what b7_core calls.
package net.minecraft.world.item.component;

/** Marks an item with a piercing jab; the stand-in runs no such attack. */
public record PiercingWeapon() {
}
