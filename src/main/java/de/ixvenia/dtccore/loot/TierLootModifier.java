/*
 * A global loot modifier that passes each generated drop list through B7CoreRegeln.beute. It then
 * gives every stack left in the list a tier through TieredToolSystem, drawing on the loot
 * context's random source. It holds nothing beyond its conditions and priority, and codec()
 * resolves through ModLootModifiers.TIER_ROLL.
 */
package de.ixvenia.dtccore.loot;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.calsator.neofab.neoforge.common.loot.IGlobalLootModifier;
import de.calsator.neofab.neoforge.common.loot.LootModifier;
import de.ixvenia.dtccore.B7CoreRegeln;
import de.ixvenia.dtccore.tier.TieredToolSystem;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * Applies the core loot rules, then rolls a survival tier for every resulting stack.
 */
public final class TierLootModifier extends LootModifier {

    public static final MapCodec<TierLootModifier> CODEC = RecordCodecBuilder.mapCodec(instance ->
            LootModifier.codecStart(instance).apply(instance, TierLootModifier::new));

    public TierLootModifier(Optional<Holder<LootItemCondition>> conditions, int priority) {
        super(conditions, priority);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> stacks, LootContext context) {
        // The rules run first so that stacks they add or swap in are tiered as well. The same list
        // is changed in place and returned, so an empty result simply skips the loop.
        B7CoreRegeln.beute(stacks, context);
        for (ItemStack stack : stacks) {
            TieredToolSystem.assignSurvivalTier(stack, context.getRandom());
        }
        return stacks;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return ModLootModifiers.TIER_ROLL.get();
    }
}
