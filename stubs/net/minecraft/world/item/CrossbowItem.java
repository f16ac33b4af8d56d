// Stand-in for the game's CrossbowItem: plain, only what b7_core calls.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

public class CrossbowItem extends ProjectileWeaponItem {
    // Ticks of drawing that load the crossbow.
    private static final int FULL_CHARGE = 25;

    public CrossbowItem(Properties properties) {
        super(properties);
    }

    // The stand-in has no enchantment that speeds the loading, so every crossbow loads in the same ticks.
    public static int getChargeDuration(ItemStack stack, LivingEntity shooter) {
        return FULL_CHARGE;
    }
}
