// Stand-in for the loader's ModifyDefaultComponentsEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.event;

import de.calsator.neofab.fml.event.IModBusEvent;
import java.util.function.BiPredicate;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;

// Posted on the mod bus after registration: listeners change the default components of items.
public class ModifyDefaultComponentsEvent extends Event implements IModBusEvent {
    public ModifyDefaultComponentsEvent() {
    }

    // For every registered item whose current defaults match, the modifier edits a builder that
    // starts with those defaults; what it builds becomes the item's new defaults.
    public void modifyMatching(BiPredicate<Item, DataComponentMap> predicate, Modifier modifier) {
        for (Item item : BuiltInRegistries.ITEM) {
            DataComponentMap current = item.components();
            if (!predicate.test(item, current)) continue;
            DataComponentMap.Builder builder = DataComponentMap.builder();
            for (DataComponentType<?> type : current.keySet()) {
                copy(builder, current, type);
            }
            modifier.modify(builder, BuiltInRegistries.ITEM, item);
            item.setComponents(builder.build());
        }
    }

    private static <T> void copy(DataComponentMap.Builder builder, DataComponentMap from, DataComponentType<T> type) {
        builder.set(type, from.get(type));
    }

    @FunctionalInterface
    public interface Modifier {
        void modify(DataComponentMap.Builder builder, Registry<Item> items, Item item);
    }
}
