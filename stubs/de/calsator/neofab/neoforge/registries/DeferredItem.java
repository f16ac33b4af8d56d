// Stand-in for the loader's DeferredItem: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.registries;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

// A DeferredHolder of an item.
public class DeferredItem<T extends Item> extends DeferredHolder<Item, T> implements ItemLike {
    protected DeferredItem(Identifier id) {
        super(Registries.ITEM, id);
    }

    public static <T extends Item> DeferredItem<T> createItem(Identifier id) {
        return new DeferredItem<>(id);
    }

    @Override
    public Item asItem() {
        return get();
    }
}
