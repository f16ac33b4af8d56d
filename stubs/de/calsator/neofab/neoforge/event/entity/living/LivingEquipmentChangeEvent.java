// Stand-in for the loader's LivingEquipmentChangeEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Holds only the new stack, without NeoForge's getSlot and getFrom.
 */
public class LivingEquipmentChangeEvent extends LivingEvent {
    private final ItemStack to;

    public LivingEquipmentChangeEvent(LivingEntity entity, ItemStack to) {
        super(entity);
        this.to = to;
    }

    public ItemStack getTo() {
        return to;
    }
}
