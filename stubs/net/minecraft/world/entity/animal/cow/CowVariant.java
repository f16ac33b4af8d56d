// Stand-in for the game's CowVariant: plain, only what b7_core calls.
package net.minecraft.world.entity.animal.cow;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

// A cow look; the default one is registered as minecraft:temperate in minecraft:cow_variant.
public class CowVariant {
    /**
     * Holds no model or spawn conditions, unlike the game's variant.
     */
    static final Holder<CowVariant> TEMPERATE = BuiltInRegistries.<CowVariant>registry(
            ResourceKey.<CowVariant>createRegistryKey(Identifier.withDefaultNamespace("cow_variant")))
            .register(Identifier.withDefaultNamespace("temperate"), new CowVariant());
}
