/*
 * Changes the fallback in getSlotLimit of three handler classes by swapping a constant at the
 * bytecode level.
 */
package de.ixvenia.dtccore.mixin.stack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/// Replaces the numeric slot-limit fallback of 99 in these Neo FAB handlers with 20000.
@Pseudo
@Mixin(
        targets = {
                "de.calsator.neofab.neoforge.items.ItemStackHandler",
                "de.calsator.neofab.neoforge.items.ComponentItemHandler",
                "de.calsator.neofab.neoforge.items.wrapper.EntityEquipmentInvWrapper"
        },
        remap = false
)
public abstract class NeoForgeDefaultSlotLimitMixin {
    // @Pseudo lets the mixin proceed when a listed target class is absent. For each target that is
    // present, require and allow of 1 mean getSlotLimit must contain exactly one 99 literal.
    @ModifyConstant(
            method = "getSlotLimit(I)I",
            constant = @Constant(intValue = 99),
            require = 1,
            allow = 1,
            remap = false
    )
    private int dtcCore$boundedDefault(int capacity) {
        // The original 99 is discarded and the fixed limit is returned.
        return 20000;
    }
}
