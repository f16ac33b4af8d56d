// Stand-in for the loader's LootModifier: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.common.loot;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

// A loot modifier with an optional condition and a priority (higher ones apply first).
public abstract class LootModifier implements IGlobalLootModifier {
    private static final int DEFAULT_PRIORITY = 1000;

    // The stand-in has no loot condition types to read from data: only an absent condition decodes.
    private static final Codec<Holder<LootItemCondition>> CONDITION_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Holder<LootItemCondition> input) {
            return DataResult.error(() -> "Loot conditions cannot be written by the stand-in");
        }

        @Override
        public <T> DataResult<Holder<LootItemCondition>> parse(DynamicOps<T> ops, T input) {
            return DataResult.error(() -> "Loot conditions cannot be read by the stand-in: " + input);
        }
    };

    protected final Optional<Holder<LootItemCondition>> conditions;
    protected final int priority;

    protected LootModifier(Optional<Holder<LootItemCondition>> conditions, int priority) {
        this.conditions = conditions;
        this.priority = priority;
    }

    // The fields every loot modifier starts with: "conditions" (optional) and "priority".
    public static <T extends LootModifier> Products.P2<T, Optional<Holder<LootItemCondition>>, Integer> codecStart(
            RecordCodecBuilder.Instance<T> instance) {
        return instance.group(
                CONDITION_CODEC.optionalFieldOf("conditions").forGetter(modifier -> modifier.conditions),
                Codec.INT.optionalFieldOf("priority", DEFAULT_PRIORITY).forGetter(modifier -> modifier.priority));
    }

    // Applies doApply when the condition (if any) holds for the context.
    @Override
    public final ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        if (conditions.isPresent() && !conditions.get().value().test(context)) {
            return generatedLoot;
        }
        return doApply(generatedLoot, context);
    }

    protected abstract ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);
}
