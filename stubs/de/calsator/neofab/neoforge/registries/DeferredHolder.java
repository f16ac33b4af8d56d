// Stand-in for the loader's DeferredHolder: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

// Names an entry of a registry before it exists; once the entry is registered, get() returns it.
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceKey<? extends Registry<R>> registryKey;
    private final ResourceKey<R> key;
    private Holder.Reference<R> bound;

    protected DeferredHolder(ResourceKey<? extends Registry<R>> registryKey, Identifier id) {
        this.registryKey = registryKey;
        this.key = ResourceKey.create(registryKey, id);
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, Identifier id) {
        return new DeferredHolder<>(registryKey, id);
    }

    // The registry's holder of this entry, or null while it is not registered.
    private Holder.Reference<R> bind() {
        if (bound == null) {
            bound = BuiltInRegistries.registry(registryKey).get(key).orElse(null);
        }
        return bound;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        return (T) value();
    }

    @Override
    public R value() {
        Holder.Reference<R> holder = bind();
        if (holder == null) {
            throw new NullPointerException("Trying to access unbound value: " + key);
        }
        return holder.value();
    }

    /**
     * This stub reports bound as soon as the registry holds the key, whereas the loader's
     * DeferredHolder also asks the registry's reference holder whether it is bound.
     */
    public boolean isBound() {
        return bind() != null;
    }

    public Identifier getId() {
        return key.identifier();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public boolean is(TagKey<R> tag) {
        Holder.Reference<R> holder = bind();
        return holder != null && holder.is(tag);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DeferredHolder<?, ?> holder && key.equals(holder.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
