/*
 * Exposes the item entity's private pickup delay to the ground-package pickup through an interface
 * that the mixin adds to ItemEntity.
 */
package de.ixvenia.dtccore.mixin;

import de.ixvenia.dtccore.groundpackage.GroundPackagePickupService;

import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Gives the ground package pickup the item entity's remaining pickup delay. */
@Mixin(ItemEntity.class)
abstract class ItemEntityPickupDelayMixin implements GroundPackagePickupService.PickupDelayAccess {
    /**
     * Shadow binds to vanilla's pickupDelay field, so each read sees the live value.
     */
    @Shadow private int pickupDelay;

    @Override
    public int dtcCore$pickupDelay() {
        return pickupDelay;
    }
}
