/*
 * Adds tier rules to vanilla's repair recipe. canCombine is forced to false when two tiered stacks
 * carry different TOOL_TIER values, and the assembled result takes the tier of the first tiered
 * ingredient. Untiered stacks leave vanilla's decisions untouched.
 */
package de.ixvenia.dtccore.mixin;

import de.calsator.neofab.Bruecke2;
import de.ixvenia.dtccore.registry.ModDataComponents;
import de.ixvenia.dtccore.tier.TieredToolSystem;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RepairItemRecipe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Tiered tools may only be repaired together when their tiers match; the result keeps that tier. */
@Mixin(RepairItemRecipe.class)
public abstract class RepairItemRecipeTierMixin {
    @Inject(method = "canCombine", at = @At("HEAD"), cancellable = true)
    private static void dtc$requireMatchingTiers(
            ItemStack stack1,
            ItemStack stack2,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // If either stack resolves as untiered, the hook returns without setting a value, so
        // vanilla's own check decides.
        if (TieredToolSystem.resolve(stack1).isEmpty() || TieredToolSystem.resolve(stack2).isEmpty()) return;

        // A missing component reads as 3, so a tiered stack without one matches tier 3. For
        // example, missing versus 3 passes on to vanilla, while missing versus 2 is refused.
        int first = Bruecke2.dc_getOrDefault(stack1, ModDataComponents.TOOL_TIER, 3);
        int second = Bruecke2.dc_getOrDefault(stack2, ModDataComponents.TOOL_TIER, 3);
        // Equal tiers set nothing, so vanilla's remaining combine checks still apply.
        if (first != second) cir.setReturnValue(false);
    }

    @Inject(method = "assemble", at = @At("RETURN"))
    private void dtc$copyTierToRepairResult(
            CraftingInput input,
            CallbackInfoReturnable<ItemStack> cir
    ) {
        ItemStack result = cir.getReturnValue();
        // An empty result means vanilla produced no repair, so no tier is written.
        if (result.isEmpty()) return;
        // Ingredients are scanned in input order, and the first tiered one supplies the tier;
        // later ingredients are ignored.
        for (ItemStack ingredient : input.items()) {
            if (TieredToolSystem.resolve(ingredient).isPresent()) {
                TieredToolSystem.setTier(result, Bruecke2.dc_getOrDefault(
                        ingredient, ModDataComponents.TOOL_TIER, 3));
                return;
            }
        }
    }
}
