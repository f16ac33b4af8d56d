// Stand-in for the game's Enchantment: plain, only what b7_core calls.
package net.minecraft.world.item.enchantment;

public class Enchantment {
}
