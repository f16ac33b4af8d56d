// Stand-in for the loader's ItemAttributeModifierEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.bus.api.Event;

// Asks for the attribute modifiers of a stack: starts from its defaults, listeners add and remove.
public class ItemAttributeModifierEvent extends Event {
    private final ItemStack itemStack;
    private final List<ItemAttributeModifiers.Entry> modifiers;

    public ItemAttributeModifierEvent(ItemStack itemStack, ItemAttributeModifiers defaultModifiers) {
        this.itemStack = itemStack;
        this.modifiers = new ArrayList<>(defaultModifiers.modifiers());
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public void addModifier(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
        modifiers.add(new ItemAttributeModifiers.Entry(attribute, modifier, slot));
    }

    public boolean removeIf(Predicate<ItemAttributeModifiers.Entry> filter) {
        return modifiers.removeIf(filter);
    }

    // Read by whoever posted the event: the modifiers after all listeners.
    public ItemAttributeModifiers getModifiers() {
        return new ItemAttributeModifiers(modifiers);
    }
}
