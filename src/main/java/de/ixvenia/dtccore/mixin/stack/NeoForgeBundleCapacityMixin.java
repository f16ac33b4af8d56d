/*
 * Raises the bundle handler's default capacity by rewriting an int literal in getCapacityAsLong
 * and leaves the rest of that method untouched.
 */
package de.ixvenia.dtccore.mixin.stack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Replaces the default capacity of 99 in the bundle item handler with 20000.
 */
@Mixin(
        targets = "de.calsator.neofab.neoforge.transfer.item.BundleItemHandler",
        remap = false
)
public abstract class NeoForgeBundleCapacityMixin {
    /**
     * Setting require and allow to 2 demands exactly two 99 literals in this method; both are
     * replaced, and any other count fails the mixin.
     */
    @ModifyConstant(
            method = "getCapacityAsLong(ILde/calsator/neofab/neoforge/transfer/item/ItemResource;)J",
            constant = @Constant(intValue = 99),
            require = 2,
            allow = 2,
            remap = false
    )
    private int dtcCore$boundedDefault(int capacity) {
        // The incoming value is ignored, so each matched literal becomes 20000.
        return 20000;
    }
}
