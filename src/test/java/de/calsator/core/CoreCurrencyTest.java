/*
 * Boots the test server and checks that the dollars item is registered under b7_core:dollars as
 * the same object CoreCurrency.DOLLARS holds. It must appear exactly once in the b7_core creative
 * tab and never in the building blocks tab.
 */
package de.calsator.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.calsator.neofab.Start;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class CoreCurrencyTest {
    @Test
    void dollarsAreRegisteredAndListedInTheModTabOnly() {
        Start start = Start.boot(Path.of("target", "test-server"), false);
        assertSame(CoreCurrency.DOLLARS.get(), BuiltInRegistries.ITEM.getValue(Identifier.parse("b7_core:dollars")));
        var coreTab = ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.parse("b7_core:b7_core"));
        List<ItemStack> core = start.tabContents.get(coreTab);
        // Counting matches rather than checking for presence also catches a duplicate entry in the
        // tab.
        assertEquals(1, core.stream().filter(stack -> stack.is(CoreCurrency.DOLLARS.get())).count());
        assertEquals(0, start.tabContents.get(CreativeModeTabs.BUILDING_BLOCKS).stream()
                .filter(stack -> stack.is(CoreCurrency.DOLLARS.get())).count());
    }
}
