/*
 * Adjusts the stack resource handler's default capacity by rewriting literals inside
 * getCapacity(ItemResource).
 */
package de.ixvenia.dtccore.mixin.stack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Replaces the default capacity of 99 in the stack resource handler with 20000.
 */
@Mixin(
        targets = "de.calsator.neofab.neoforge.transfer.item.ItemStackResourceHandler",
        remap = false
)
public abstract class NeoForgeStackCapacityMixin {
    /**
     * Setting require and allow to 2 means the method must contain exactly two 99 literals, and
     * both are replaced.
     */
    @ModifyConstant(
            method = "getCapacity(Lde/calsator/neofab/neoforge/transfer/item/ItemResource;)I",
            constant = @Constant(intValue = 99),
            require = 2,
            allow = 2,
            remap = false
    )
    private int dtcCore$boundedDefault(int capacity) {
        // The passed-in 99 is unused and the fixed value is returned.
        return 20000;
    }
}
