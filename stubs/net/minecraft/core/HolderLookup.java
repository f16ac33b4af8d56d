// Stand-in for the game's HolderLookup: plain, only what b7_core calls.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.Optional;

public interface HolderLookup {
    /** Entries and tags of one registry. */
    interface RegistryLookup<T> {
        Optional<Holder.Reference<T>> get(ResourceKey<T> key);

        Optional<HolderSet.Named<T>> get(TagKey<T> tag);

        default Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
            return get(key).orElseThrow(() -> new IllegalStateException("Missing element " + key));
        }
    }

    /** All registries; by default the built-in ones. */
    interface Provider {
        /**
         * Here every provider answers with the built-in registry, where the game's Provider looks
         * the key up in its own registries.
         */
        default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
            @SuppressWarnings("unchecked")
            RegistryLookup<T> lookup = (RegistryLookup<T>) BuiltInRegistries.registry((ResourceKey) key);
            return lookup;
        }

        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
            return new RegistryOps<>(ops, this);
        }
    }
}
