// Stand-in for the loader's NeoForgeRegistries: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.registries;

import com.mojang.serialization.MapCodec;
import de.calsator.neofab.neoforge.attachment.AttachmentType;
import de.calsator.neofab.neoforge.common.loot.IGlobalLootModifier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

// The loader's own registries; like the game's they live in BuiltInRegistries under their key.
public class NeoForgeRegistries {
    public static class Keys {
        public static final ResourceKey<Registry<AttachmentType<?>>> ATTACHMENT_TYPES = key("attachment_types");
        public static final ResourceKey<Registry<MapCodec<? extends IGlobalLootModifier>>> GLOBAL_LOOT_MODIFIER_SERIALIZERS =
                key("global_loot_modifier_serializers");

        // Creates the (empty) registry with the key, so the start finds it among BuiltInRegistries.
        private static <T> ResourceKey<Registry<T>> key(String path) {
            ResourceKey<Registry<T>> key = ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("neoforge", path));
            BuiltInRegistries.registry(key);
            return key;
        }
    }
}
