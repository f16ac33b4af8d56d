/*
 * Overrides the equipment slot wrapper's default capacity by swapping the literal in its
 * getCapacity method.
 */
package de.ixvenia.dtccore.mixin.stack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Replaces the default capacity of 99 for equipment slots with 20000.
 */
@Mixin(
        targets = "de.calsator.neofab.neoforge.transfer.item.LivingEntityEquipmentWrapper$SlotWrapper",
        remap = false
)
public abstract class NeoForgeEquipmentCapacityMixin {
    /**
     * Exactly one 99 literal must appear in getCapacity(ItemResource); otherwise the mixin fails
     * to apply.
     */
    @ModifyConstant(
            method = "getCapacity(Lde/calsator/neofab/neoforge/transfer/item/ItemResource;)I",
            constant = @Constant(intValue = 99),
            require = 1,
            allow = 1,
            remap = false
    )
    private int dtcCore$boundedDefault(int capacity) {
        // The original literal is discarded in favour of the fixed value.
        return 20000;
    }
}
