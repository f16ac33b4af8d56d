/*
 * Holds the deferred serializer register for the loot modifiers in the b7_core namespace, which
 * gives the ids b7_core:tier_roll and b7_core:curtain_scraps. The suppliers hand back each
 * modifier's static CODEC lazily. Each modifier's codec() resolves its holder here, so these
 * holders are read back through get().
 */
package de.ixvenia.dtccore.loot;

import com.mojang.serialization.MapCodec;

import de.calsator.neofab.neoforge.common.loot.IGlobalLootModifier;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.calsator.neofab.neoforge.registries.DeferredRegister;
import de.calsator.neofab.neoforge.registries.NeoForgeRegistries;

/** Registers B7Core's global loot modifiers. */
public final class ModLootModifiers {

    public static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> SERIALIZERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "b7_core");

    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>, MapCodec<TierLootModifier>> TIER_ROLL =
            SERIALIZERS.register("tier_roll", () -> TierLootModifier.CODEC);

    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>, MapCodec<CurtainScrapsLootModifier>>
            CURTAIN_SCRAPS = SERIALIZERS.register("curtain_scraps", () -> CurtainScrapsLootModifier.CODEC);

    private ModLootModifiers() {}
}
