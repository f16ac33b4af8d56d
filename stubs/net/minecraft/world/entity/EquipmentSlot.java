// Stand-in for the game's EquipmentSlot: plain, only what b7_core calls.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND,
    OFFHAND,
    FEET,
    LEGS,
    CHEST,
    HEAD
}
