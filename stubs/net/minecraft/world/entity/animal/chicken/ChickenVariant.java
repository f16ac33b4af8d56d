// Stand-in for the game's ChickenVariant: plain, only what b7_core calls.
package net.minecraft.world.entity.animal.chicken;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

// A chicken look; the default one is registered as minecraft:temperate in minecraft:chicken_variant.
public class ChickenVariant {
    /**
     * Holds no model or spawn conditions, unlike the game's variant.
     */
    static final Holder<ChickenVariant> TEMPERATE = BuiltInRegistries.<ChickenVariant>registry(
            ResourceKey.<ChickenVariant>createRegistryKey(Identifier.withDefaultNamespace("chicken_variant")))
            .register(Identifier.withDefaultNamespace("temperate"), new ChickenVariant());
}
