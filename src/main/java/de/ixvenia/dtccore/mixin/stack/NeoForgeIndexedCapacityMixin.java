/*
 * Applies one constant substitution to both indexed handler classes through their getCapacity(int,
 * ItemResource) methods.
 */
package de.ixvenia.dtccore.mixin.stack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Replaces the default capacity of 99 in the indexed item handlers with 20000.
 */
@Mixin(
        targets = {
                "de.calsator.neofab.neoforge.transfer.item.ItemAccessItemHandler",
                "de.calsator.neofab.neoforge.transfer.item.ItemStacksResourceHandler"
        },
        remap = false
)
public abstract class NeoForgeIndexedCapacityMixin {
    // Each target's method must hold exactly two 99 literals, and both get the same replacement.
    @ModifyConstant(
            method = "getCapacity(ILde/calsator/neofab/neoforge/transfer/item/ItemResource;)I",
            constant = @Constant(intValue = 99),
            require = 2,
            allow = 2,
            remap = false
    )
    private int dtcCore$boundedDefault(int capacity) {
        // Returns 20000 regardless of which occurrence or target matched.
        return 20000;
    }
}
