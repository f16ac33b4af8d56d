// Stand-in for the game's DamageTypes: plain, only what b7_core calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

// Keys of the vanilla damage types; the types themselves join the damage type registry when
// this class initialises.
public class DamageTypes {
    public static final ResourceKey<DamageType> GENERIC = register("generic", 0.0F);
    public static final ResourceKey<DamageType> PLAYER_ATTACK = register("player_attack", 0.1F);
    public static final ResourceKey<DamageType> ARROW = register("arrow", 0.1F);

    private static ResourceKey<DamageType> register(String name, float exhaustion) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Registry<DamageType> registry = BuiltInRegistries.registry(Registries.DAMAGE_TYPE);
        // Types register when this class loads; in the game these keys are plain constants and the
        // types come from the registry's bootstrap data.
        if (!registry.containsKey(id)) registry.register(id, new DamageType(name, exhaustion));
        return ResourceKey.create(Registries.DAMAGE_TYPE, id);
    }
}
