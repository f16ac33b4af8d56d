// Stand-in for the game's Registry: plain, only what b7_core calls.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * An id map: Identifier <-> value, one Holder.Reference per entry, and tag contents (TagKey -> holders).
 * A registry with a default id (items, blocks: minecraft:air) answers unknown ids with that entry.
 * Aliases (from the loader's DeferredRegister.addAlias) redirect lookups by id.
 */
public class Registry<T> implements HolderLookup.RegistryLookup<T>, Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultId;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();
    private final Map<Identifier, Identifier> aliases = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key, Identifier defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    /** Adds an entry; an id can be given only once. */
    public Holder.Reference<T> register(Identifier id, T value) {
        // This stub has no freeze check, so entries can be added at any time, while the game's
        // registries reject registration once frozen.
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.identifier());
        }
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, holder);
        byValue.putIfAbsent(value, holder);
        return holder;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /** Lookups of from answer with the entry of to (e.g. a renamed item). */
    public void addAlias(Identifier from, Identifier to) {
        if (!from.equals(to)) aliases.put(from, to);
    }

    private Holder.Reference<T> lookup(Identifier id) {
        Holder.Reference<T> holder = byId.get(id);
        for (int hops = 0; holder == null && id != null && aliases.containsKey(id) && hops < 16; hops++) {
            id = aliases.get(id);
            holder = byId.get(id);
        }
        return holder;
    }

    /** The id of a value; null for a value that is not registered. */
    public Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        // Gives null even when a default id is set, whereas the game's defaulted registries answer
        // an unregistered value with the default id.
        return holder != null ? holder.key().identifier() : null;
    }

    /** The value of an id; for an unknown id the default entry (null without one). */
    public T getValue(Identifier id) {
        Holder.Reference<T> holder = id == null ? null : lookup(id);
        if (holder == null && defaultId != null) holder = byId.get(defaultId);
        return holder != null ? holder.value() : null;
    }

    public Optional<T> getOptional(Identifier id) {
        Holder.Reference<T> holder = lookup(id);
        return holder != null ? Optional.of(holder.value()) : Optional.empty();
    }

    public boolean containsKey(Identifier id) {
        return lookup(id) != null;
    }

    public Set<Identifier> keySet() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    /** The registered holder of a value, or a direct holder if it is not registered. */
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
        return Optional.ofNullable(lookup(entryKey.identifier()));
    }

    /** The bound contents of a tag; empty if the tag was never bound. */
    @Override
    public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
        return Optional.ofNullable(tags.get(tag));
    }

    /** Sets the contents of a tag (tag loading calls this); the holders' is(tag) follows. */
    public void bindTag(TagKey<T> tag, Collection<? extends Holder<T>> holders) {
        HolderSet.Named<T> previous = tags.remove(tag);
        if (previous != null) {
            for (Holder<T> holder : previous) {
                if (holder instanceof Holder.Reference<T> reference) reference.tags.remove(tag);
            }
        }
        List<Holder<T>> contents = new ArrayList<>(holders);
        for (Holder<T> holder : contents) {
            if (holder instanceof Holder.Reference<T> reference) reference.tags.add(tag);
        }
        tags.put(tag, new HolderSet.Named<>(tag, contents));
    }

    /** Forgets all tags (before a reload). */
    public void resetTags() {
        for (Holder.Reference<T> holder : byId.values()) holder.tags.clear();
        tags.clear();
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().stream().map(Holder.Reference::value).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
