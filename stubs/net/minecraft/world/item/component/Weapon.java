// Stand-in for the game's Weapon: plain, only what b7_core calls.
package net.minecraft.world.item.component;

/** Marks an item as a weapon; the value is the durability each hit costs. */
public record Weapon(int itemDamagePerAttack) {
}
