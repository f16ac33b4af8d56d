// Stand-in for the game's BuiltInRegistries: plain, only what b7_core calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's registries, found by their Registries key. Entries are added by whoever owns them
 * (Items/Blocks/... when they initialise, the loader's DeferredRegister); this class adds none.
 */
public class BuiltInRegistries {
    private static final Map<ResourceKey<?>, Registry<?>> BY_KEY = new LinkedHashMap<>();

    public static final Registry<Block> BLOCK = create(Registries.BLOCK, "air");
    public static final Registry<Item> ITEM = create(Registries.ITEM, "air");
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE, "pig");
    public static final Registry<Attribute> ATTRIBUTE = registry(Registries.ATTRIBUTE);

    private static synchronized <T> Registry<T> create(ResourceKey<? extends Registry<T>> key, String defaultPath) {
        Registry<T> registry = new Registry<>(key, Identifier.withDefaultNamespace(defaultPath));
        BY_KEY.put(key, registry);
        return registry;
    }

    /** The registry named by key; one without a default entry is made empty on first use (loader registries too). */
    @SuppressWarnings("unchecked")
    public static synchronized <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) {
        // An unknown key creates a fresh empty registry here. In the game, looking up a registry
        // that does not exist creates nothing.
        return (Registry<T>) BY_KEY.computeIfAbsent(key, k -> new Registry<>(key, null));
    }

    /** Every registry made so far (tag loading walks these). */
    public static synchronized List<Registry<?>> registries() {
        return new ArrayList<>(BY_KEY.values());
    }
}
