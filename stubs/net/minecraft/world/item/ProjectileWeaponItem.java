// Stand-in for the game's ProjectileWeaponItem: plain, only what b7_core calls.
package net.minecraft.world.item;

public class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Properties properties) {
        super(properties);
    }
}
