package de.ixvenia.dtccore.loot;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.calsator.neofab.neoforge.common.loot.IGlobalLootModifier;
import de.calsator.neofab.neoforge.common.loot.LootModifier;
import de.ixvenia.dtccore.blockhp.BlockHpProfiles;
import de.ixvenia.dtccore.registry.ModItems;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * A global loot modifier for blocks that BlockHpProfiles identifies as doomsday curtains, looked
 * up by the block's registry key. It replaces their drops with two cloth scraps and leaves every
 * other loot result unchanged. CODEC reads only the shared conditions and priority, and codec()
 * returns the serializer registered in ModLootModifiers.
 */
public final class CurtainScrapsLootModifier extends LootModifier {

    public static final MapCodec<CurtainScrapsLootModifier> CODEC = RecordCodecBuilder.mapCodec(instance ->
            LootModifier.codecStart(instance).apply(instance, CurtainScrapsLootModifier::new));

    public CurtainScrapsLootModifier(Optional<Holder<LootItemCondition>> conditions, int priority) {
        super(conditions, priority);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> stacks, LootContext context) {
        // Loot contexts without a block state parameter, such as entity or chest loot, give null
        // here and pass through untouched.
        BlockState state = context.getOptional(LootContextParams.BLOCK_STATE);
        if (state == null || !BlockHpProfiles.isDoomsdayCurtain(BuiltInRegistries.BLOCK.getKey(state.getBlock()))) {
            return stacks;
        }
        // Clearing the list first means the curtain's normal drops are discarded instead of added
        // to.
        stacks.clear();
        stacks.add(new ItemStack(ModItems.CLOTH_SCRAPS.get(), 2));
        return stacks;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return ModLootModifiers.CURTAIN_SCRAPS.get();
    }
}
