/*
 * Checks the raised default stack sizes in three ways. It reads stacks of the booted server's
 * items, feeds hand-built component maps to BulkStackDefaults.requestedMaximum, and calls each
 * stack mixin's bounded-default hook by reflection. The requestedMaximum cases show the decision
 * turning on the id, on whether the item is a block or food, on the current maximum and on the
 * presence of custom data.
 */
package de.ixvenia.dtccore.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.calsator.core.CoreCurrency;
import de.calsator.neofab.Start;
import de.ixvenia.dtccore.mixin.stack.NeoForgeBundleCapacityMixin;
import de.ixvenia.dtccore.mixin.stack.NeoForgeDefaultSlotLimitMixin;
import de.ixvenia.dtccore.mixin.stack.NeoForgeEquipmentCapacityMixin;
import de.ixvenia.dtccore.mixin.stack.NeoForgeIndexedCapacityMixin;
import de.ixvenia.dtccore.mixin.stack.NeoForgeStackCapacityMixin;
import de.ixvenia.dtccore.registry.ModItems;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.OptionalInt;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import org.junit.jupiter.api.Test;

class BulkStackDefaultsTest {
    /**
     * Initialising this field boots the server under target/test-server once, before any test in
     * the class runs.
     */
    private static final Start START = Start.boot(Path.of("target", "test-server"), false);

    private static int max(Item item) {
        // Reads the limit through a fresh one-item stack, so it shows the item's default
        // components as they stand after boot.
        return new ItemStack(item).getMaxStackSize();
    }

    /** What the defaults event decides for an item id with the given maximum and components. */
    private static OptionalInt requested(Item item, String id, int maximum, boolean food, boolean protectedDefault) {
        // The map always holds a maximum stack size; food and custom data are added only on
        // request, so each case changes one input at a time.
        DataComponentMap.Builder components = DataComponentMap.builder().set(DataComponents.MAX_STACK_SIZE, maximum);
        if (food) components.set(DataComponents.FOOD, new Object());
        // An empty CustomData is enough: the cases below show that its mere presence makes the
        // decision return empty.
        if (protectedDefault) components.set(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        return BulkStackDefaults.requestedMaximum(item, id, components.build());
    }

    @Test
    void startRaisesTheDefaultStackSizesTheRulesAndCategoriesName() {
        assertEquals(1000, max(CoreCurrency.DOLLARS.get()));
        assertEquals(250, max(ModItems.CLOTH_SCRAPS.get()));
        assertEquals(125, max(ModItems.OFFAL.get()));
        assertEquals(500, max(ModItems.BUTCHERING_TABLE.get()));
        assertEquals(6000, max(Items.DIRT));
        assertEquals(6000, max(Items.OAK_PLANKS));
        assertEquals(500, max(Items.COBBLESTONE));
        assertEquals(1000, max(Items.STICK));
        assertEquals(500, max(Items.IRON_INGOT));
        assertEquals(6000, max(Items.RAW_IRON));
        // An item whose limit is 1 stays at 1 after boot.
        assertEquals(1, max(ModItems.HAND_WRAPS.get()));
    }

    @Test
    void rulesCategoriesAndFixedValuesOnlyRaiseUnprotectedDefaults() {
        Item item = Items.STICK;
        // The currency rule only applies to its expected maximum, and never twice.
        assertEquals(OptionalInt.of(1000), requested(item, "b7_core:dollars", 64, false, false));
        // A maximum that already equals the rule's target asks for nothing, and 16 differs from
        // the 64 the currency rule expects, so it stays off.
        assertEquals(OptionalInt.empty(), requested(item, "b7_core:dollars", 1000, false, false));
        assertEquals(OptionalInt.empty(), requested(item, "b7_core:dollars", 16, false, false));
        // Custom data blocks both the currency rule and the ingot's category, even at the expected
        // maximum of 64.
        assertEquals(OptionalInt.empty(), requested(item, "b7_core:dollars", 64, false, true));
        assertEquals(OptionalInt.empty(), requested(item, "minecraft:iron_ingot", 64, false, true));
        // An ingot already at 500 gets nothing more.
        assertEquals(OptionalInt.empty(), requested(item, "minecraft:iron_ingot", 500, false, false));
        // An id that no rule or category names is left alone.
        assertEquals(OptionalInt.empty(), requested(item, "othermod:thing", 64, false, false));
        assertEquals(OptionalInt.of(150), requested(item, "b7_gear:iron_arrow", 64, false, false));
        // This rule starts from 16 rather than 64: 16 becomes 50.
        assertEquals(OptionalInt.of(50), requested(item, "b7_gear:exploding_arrow", 16, false, false));
        assertEquals(OptionalInt.of(300), requested(item, "b7_arsenal:ammo_9mm", 64, false, false));
        // A shared prefix is not enough; only the listed ammo ids get a value.
        assertEquals(OptionalInt.empty(), requested(item, "b7_arsenal:ammo_unknown", 64, false, false));
        assertEquals(OptionalInt.of(250), requested(item, "b7_gear:copper_nugget", 64, false, false));
        assertEquals(OptionalInt.of(500), requested(item, "b7_gear:steel_ingot", 64, false, false));
        assertEquals(OptionalInt.of(250), requested(item, "b7_gear:raw_steel", 64, false, false));
        // Food gets no category; only the fixed values of B7Stapel.
        assertEquals(OptionalInt.empty(), requested(item, "minecraft:bread", 64, true, false));
        // Cookie and cooked liver share 10, dried kelp and raw liver share 125, while bread gets
        // nothing, so food values come from fixed ids only.
        assertEquals(OptionalInt.of(10), requested(item, "minecraft:cookie", 64, true, false));
        assertEquals(OptionalInt.of(125), requested(item, "minecraft:dried_kelp", 64, true, false));
        assertEquals(OptionalInt.of(10), requested(item, "b7_butcher:cooked_liver", 64, true, false));
        assertEquals(OptionalInt.of(125), requested(item, "b7_butcher:liver", 64, true, false));
        // A non-food id with a default of 16 can also take a fixed value, here 20.
        assertEquals(OptionalInt.of(20), requested(item, "b7_arsenal:manual_rifles", 16, false, false));
        // Blocks: raw bulk and wood 6000, furniture untouched, any other plain block 500.
        Item block = Items.DIRT;
        assertEquals(OptionalInt.of(6000), requested(block, "minecraft:gravel", 64, false, false));
        assertEquals(OptionalInt.of(6000), requested(block, "b7_decor:birch_log", 64, false, false));
        assertEquals(OptionalInt.empty(), requested(block, "b7_furniture:chair", 64, false, false));
        assertEquals(OptionalInt.of(500), requested(block, "minecraft:bricks", 64, false, false));
        // The same id gives 150 for a plain item and 500 for a block, so the item's kind also
        // picks the category.
        assertEquals(OptionalInt.of(150), requested(item, "b7_gear:steel_bolt", 64, false, false));
        assertEquals(OptionalInt.of(500), requested(block, "b7_gear:steel_bolt", 64, false, false));
    }

    @Test
    void loaderItemHandlersTakeTheRaisedCount() throws Exception {
        // What the stack mixins put in place of the handlers' 99.
        for (Object mixin : new Object[]{new NeoForgeBundleCapacityMixin() { }, new NeoForgeDefaultSlotLimitMixin() { },
                new NeoForgeEquipmentCapacityMixin() { }, new NeoForgeIndexedCapacityMixin() { }, new NeoForgeStackCapacityMixin() { }}) {
            // getClass() is the anonymous subclass built above, so getSuperclass() is the mixin
            // class that declares the hook.
            Method hook = mixin.getClass().getSuperclass().getDeclaredMethod("dtcCore$boundedDefault", int.class);
            hook.setAccessible(true);
            // Each hook turns the handlers' 99 into OriginalStackLimits.CEILING.
            assertEquals(OriginalStackLimits.CEILING, hook.invoke(mixin, 99));
        }
    }
}
