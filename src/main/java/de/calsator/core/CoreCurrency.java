/*
 * Registers one item, stackable to 64, under the ID namespace and places it in the creative tab
 * keyed ID:ID. The constructor attaches the item register to the mod bus and passes tab to
 * Bruecke.addListener for tab-contents events. tab then filters those events by tab key.
 */
package de.calsator.core;

import de.calsator.neofab.Bruecke;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.fml.common.Mod;
import de.calsator.neofab.neoforge.event.BuildCreativeModeTabContentsEvent;
import de.calsator.neofab.neoforge.registries.DeferredItem;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;

/** b7_core registers the currency item and lists it in its own creative tab. */
@Mod(CoreCurrency.ID)
public final class CoreCurrency {

    public static final String ID = "b7_core";

    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(ID);

    /** Generic monetary item, stackable to 64. */
    public static final DeferredItem<Item> DOLLARS = ITEMS.registerItem(
            "dollars", Item::new, properties -> properties.stacksTo(64));

    /**
     * Only names the tab whose contents tab() fills; nothing in this class registers the tab
     * itself.
     */
    private static final ResourceKey<CreativeModeTab> CORE_TAB = ResourceKey.create(
            Registries.CREATIVE_MODE_TAB, Identifier.fromNamespaceAndPath(ID, ID));

    public CoreCurrency(IEventBus bus) {
        ITEMS.register(bus);
        Bruecke.addListener(bus, CoreCurrency::tab, BuildCreativeModeTabContentsEvent.class);
    }

    private static void tab(BuildCreativeModeTabContentsEvent event) {
        // Contents events also arrive for other tabs, and this key check keeps the item out of
        // them.
        if (event.getTabKey().equals(CORE_TAB)) {
            // DOLLARS.get() resolves only after ITEMS was attached to the bus in the constructor
            // and the item registry was filled.
            event.accept(DOLLARS.get());
        }
    }
}
