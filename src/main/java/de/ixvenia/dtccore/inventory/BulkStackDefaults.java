/*
 * Hooks into the default-component modification event at LOWEST priority and raises an item's
 * MAX_STACK_SIZE default when a stack rule or category asks for it. The event's predicate and
 * modifier both call requestedMaximum, the second time against the builder, so the value that gets
 * set is computed from the builder's current contents. Ids with an explicit BulkStackRules rule
 * take the rule path and never reach the categories. Either result then goes through
 * B7Stapel.wert, which can supply a value when the first step returned none.
 */
package de.ixvenia.dtccore.inventory;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.Bruecke2;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.event.ModifyDefaultComponentsEvent;

import java.util.List;
import java.util.OptionalInt;

import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;

/** Applies the stack rules and category maxima to the default components of
 *  items during the default-component modification event. Items carrying any
 *  of the protected default components are left unchanged.
 */
public final class BulkStackDefaults {
    /**
     * Any one of these defaults on an item blocks the rule and category results.
     */
    private static final List<DataComponentType<?>> PROTECTED_DEFAULTS = List.of(
            DataComponents.MAX_DAMAGE, DataComponents.DAMAGE, DataComponents.UNBREAKABLE,
            DataComponents.CONTAINER, DataComponents.CONTAINER_LOOT,
            DataComponents.BUNDLE_CONTENTS,
            DataComponents.BLOCK_ENTITY_DATA, DataComponents.ENTITY_DATA,
            DataComponents.BUCKET_ENTITY_DATA, DataComponents.CUSTOM_DATA,
            DataComponents.TOOL, DataComponents.WEAPON, DataComponents.EQUIPPABLE,
            DataComponents.PIERCING_WEAPON, DataComponents.KINETIC_WEAPON,
            DataComponents.CHARGED_PROJECTILES, DataComponents.POTION_CONTENTS,
            DataComponents.WRITABLE_BOOK_CONTENT, DataComponents.WRITTEN_BOOK_CONTENT,
            DataComponents.MAP_ID);

    private BulkStackDefaults() {}

    public static void register(IEventBus bus) {
        Bruecke.addListener(bus, EventPriority.LOWEST, BulkStackDefaults::onModifyDefaults,
                ModifyDefaultComponentsEvent.class);
    }

    /** Decides per item from its current default components. */
    private static void onModifyDefaults(ModifyDefaultComponentsEvent event) {
        // The first lambda only decides whether the item is modified; the second recomputes the
        // value and sets it.
        event.modifyMatching(
                (item, components) -> requestedMaximum(
                        item, registeredId(item), components).isPresent(),
                (builder, context, item) -> applyToDefaults(
                        item, registeredId(item), builder));
    }

    static OptionalInt requestedMaximum(Item item, String id,
            net.minecraft.core.component.DataComponentGetter components) {
        // An id with a rule stays on the rule path even when the rule yields nothing, for example
        // when the current maximum differs from the rule's expected one.
        if (BulkStackRules.ruleFor(id).isPresent()) {
            return B7Stapel.wert(requestedMaximum(id, components), item, id, components);
        }
        final boolean protectedByDefaults = PROTECTED_DEFAULTS.stream()
                .anyMatch(type -> Bruecke2.dc_has(components, type));
        // Block status comes from the Item class, while the food flag and the current maximum are
        // read from the FOOD and MAX_STACK_SIZE components.
        return B7Stapel.wert(BulkStackCategories.requestedMaximum(
                id,
                item instanceof BlockItem,
                Bruecke2.dc_has(components, DataComponents.FOOD),
                (Integer) Bruecke2.dcg_get(components, DataComponents.MAX_STACK_SIZE),
                protectedByDefaults),
                item, id, components);
    }

    static void applyToDefaults(Item item, String id, DataComponentMap.Builder builder) {
        // If the recomputed value is empty, for example because an earlier modifier already
        // changed the maximum, the builder is left as it is.
        requestedMaximum(item, id, builder)
                .ifPresent(count -> builder.set(DataComponents.MAX_STACK_SIZE, count));
    }

    /**
     * Returns null for an item the registry has no key for, and every later step then returns
     * empty.
     */
    private static String registeredId(Item item) {
        final Identifier key = BuiltInRegistries.ITEM.getKey(item);
        return key == null ? null : key.toString();
    }

    /**
     * Rule-only variant: it returns empty when no rule exists and has no B7Stapel fallback.
     */
    static OptionalInt requestedMaximum(
            String id, net.minecraft.core.component.DataComponentGetter components) {
        if (BulkStackRules.ruleFor(id).isEmpty()) return OptionalInt.empty();
        return BulkStackRules.requestedMaximum(
                id,
                (Integer) Bruecke2.dcg_get(components, DataComponents.MAX_STACK_SIZE),
                PROTECTED_DEFAULTS.stream().anyMatch(type -> Bruecke2.dc_has(components, type)));
    }

    static void applyToDefaults(String id, DataComponentMap.Builder builder) {
        requestedMaximum(id, builder)
                .ifPresent(count -> builder.set(DataComponents.MAX_STACK_SIZE, count));
    }
}
