// Stand-in for the game's Enchantments: plain, only what b7_core calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

// Keys of the vanilla enchantments; the enchantments themselves join the enchantment registry when
// this class initialises.
public class Enchantments {
    public static final ResourceKey<Enchantment> SILK_TOUCH = register("silk_touch");

    private static ResourceKey<Enchantment> register(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Registry<Enchantment> registry = BuiltInRegistries.registry(Registries.ENCHANTMENT);
        // Unlike the game, where these keys name data-driven enchantments, this stub puts a blank
        // Enchantment into the registry when the class loads.
        if (!registry.containsKey(id)) registry.register(id, new Enchantment());
        return ResourceKey.create(Registries.ENCHANTMENT, id);
    }
}
