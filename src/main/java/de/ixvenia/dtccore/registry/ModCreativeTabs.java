/*
 * Registers this mod's creative inventory tab and fills it with a fixed item list. The tab sits
 * after the vanilla building-blocks tab, has a search bar, and uses the butchering table as its
 * icon. Every entry is read from ModItems holders inside lambdas, so the items must be registered
 * before the tab is built or displayed.
 */
package de.ixvenia.dtccore.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS = DeferredRegister.create(
        Registries.CREATIVE_MODE_TAB,
        "b7_core"
    );

    /**
     * The icon is a supplier, so the butchering table holder is read when the icon is needed
     * rather than when this field is initialised.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> DTC_CORE =
        CREATIVE_TABS.register("b7_core", () -> CreativeModeTab.builder()
        .title(Component.translatable("itemGroup.b7_core"))
        .icon(() -> new ItemStack(ModItems.BUTCHERING_TABLE.get()))
        .withTabsBefore(CreativeModeTabs.BUILDING_BLOCKS)
        .withSearchBar()
        .displayItems((parameters, output) -> {
            // The order of these accept calls is the order the items appear in the tab; a new item
            // must be added here to show up in it.
            output.accept(ModItems.REPAIR_HAMMER.get());
            output.accept(ModItems.STELLIUM_SPEAR.get());
            output.accept(ModItems.HAND_WRAPS.get());
            output.accept(ModItems.IRON_KNUCKLES.get());
            output.accept(ModItems.NETHERITE_KNUCKLES.get());
            output.accept(ModItems.CARCASS_QUARTER.get());
            output.accept(ModItems.OFFAL.get());
            output.accept(ModItems.ANIMAL_FAT.get());
            output.accept(ModItems.BONE_FRAGMENT.get());
            output.accept(ModItems.SPOILED_MEAT.get());
            output.accept(ModItems.CLOTH_SCRAPS.get());
            output.accept(ModItems.METAL_SCRAP.get());
            output.accept(ModItems.DUCT_TAPE.get());
            output.accept(ModItems.BLOODY_RAG.get());
            output.accept(ModItems.BUTCHERING_TABLE.get());
        })
        .build());

    private ModCreativeTabs() {
    }
}
