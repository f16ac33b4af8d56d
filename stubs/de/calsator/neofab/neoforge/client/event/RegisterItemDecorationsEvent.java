// Stand-in for the loader's RegisterItemDecorationsEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.client.event;

import de.calsator.neofab.fml.event.IModBusEvent;
import de.calsator.neofab.neoforge.client.IItemDecorator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;

/** Collects the decorators drawn over item stacks, per item, in registration order. */
public class RegisterItemDecorationsEvent extends Event implements IModBusEvent {
    private final Map<Item, List<IItemDecorator>> decorators = new HashMap<>();

    public void register(ItemLike item, IItemDecorator decorator) {
        decorators.computeIfAbsent(item.asItem(), ignored -> new ArrayList<>()).add(decorator);
    }

    public List<IItemDecorator> getDecorators(Item item) {
        return List.copyOf(decorators.getOrDefault(item, List.of()));
    }
}
