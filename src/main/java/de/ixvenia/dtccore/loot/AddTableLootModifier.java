/*
 * Global loot modifier that rolls another loot table, given by id, with the same LootContext and
 * appends every resulting stack to the loot already generated. The codec reads the base
 * conditions, a required "table" id and an optional "priority" that defaults to 1000. The modifier
 * type is registered as ModLootModifiers.ADD_TABLE.
 */
package de.ixvenia.dtccore.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootDataType;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;

/**
 * Rolls the configured loot table with the current loot context and appends
 * its items to the generated loot.
 */
public final class AddTableLootModifier extends LootModifier {
    public static final Codec<AddTableLootModifier> CODEC = RecordCodecBuilder.create(inst -> codecStart(inst)
            .and(ResourceLocation.f_135803_.fieldOf("table").forGetter(m -> m.table))
            .and(Codec.INT.optionalFieldOf("priority", 1000).forGetter(m -> m.priority))
            .apply(inst, AddTableLootModifier::new));

    private final ResourceLocation table;
    private final int priority;

    public AddTableLootModifier(LootItemCondition[] conditions, ResourceLocation table, int priority) {
        super(conditions);
        this.table = table;
        this.priority = priority;
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generated,
                                                 LootContext context) {
        // If the id does not resolve to a table, ifPresent does nothing and the list is returned
        // unchanged.
        context.m_278643_().m_278615_(LootDataType.f_278413_, this.table)
                .ifPresent(lootTable -> lootTable.m_79131_(context,
                        LootTable.m_246283_(context.m_78952_(), generated::add)));
        // The incoming list is mutated in place and returned, not copied.
        return generated;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return ModLootModifiers.ADD_TABLE.get();
    }
}
