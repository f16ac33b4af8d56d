// Stand-in for the game's PigVariant: plain, only what b7_core calls.
package net.minecraft.world.entity.animal.pig;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

// A pig look; the default one is registered as minecraft:temperate in minecraft:pig_variant.
public class PigVariant {
    /**
     * Holds no model or spawn conditions, unlike the game's variant.
     */
    static final Holder<PigVariant> TEMPERATE = BuiltInRegistries.<PigVariant>registry(
            ResourceKey.<PigVariant>createRegistryKey(Identifier.withDefaultNamespace("pig_variant")))
            .register(Identifier.withDefaultNamespace("temperate"), new PigVariant());
}
