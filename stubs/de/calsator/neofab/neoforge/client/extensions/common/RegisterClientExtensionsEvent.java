// Stand-in for the loader's RegisterClientExtensionsEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.client.extensions.common;

import de.calsator.neofab.fml.event.IModBusEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;

import org.jspecify.annotations.Nullable;

/**
 * Registers client extensions per item; an item takes one registration per event. The result is
 * kept for the whole client, where renderers look the extensions up; each new event starts a new
 * registration round that replaces the last one.
 */
public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    private static final Map<Item, IClientItemExtensions> ITEM_EXTENSIONS = new ConcurrentHashMap<>();
    private final Map<Item, IClientItemExtensions> registered = new HashMap<>();

    public RegisterClientExtensionsEvent() {
        ITEM_EXTENSIONS.clear();
    }

    public void registerItem(IClientItemExtensions extensions, ItemLike... items) {
        for (ItemLike like : items) {
            Item item = like.asItem();
            if (registered.putIfAbsent(item, extensions) != null) {
                throw new IllegalStateException("Duplicate client item extensions for " + item);
            }
            ITEM_EXTENSIONS.put(item, extensions);
        }
    }

    public boolean isItemRegistered(Item item) {
        return registered.containsKey(item);
    }

    public static @Nullable IClientItemExtensions itemExtensions(Item item) {
        return ITEM_EXTENSIONS.get(item);
    }
}
