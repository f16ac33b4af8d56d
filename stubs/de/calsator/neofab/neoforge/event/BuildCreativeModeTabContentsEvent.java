// Stand-in for the loader's BuildCreativeModeTabContentsEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.event;

import de.calsator.neofab.fml.event.IModBusEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;

// Posted once per tab while its contents are built; keeps the stacks accepted for that tab.
public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent {
    private final CreativeModeTab tab;
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<ItemStack> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab, ResourceKey<CreativeModeTab> tabKey) {
        this.tab = tab;
        this.tabKey = tabKey;
    }

    public CreativeModeTab getTab() {
        return tab;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    public void accept(ItemLike item) {
        // The same stack accepted twice is kept twice here, whereas the loader's event throws on a
        // duplicate entry.
        entries.add(new ItemStack(item));
    }

    // Read by the start and tests: the stacks accepted for this tab, in order.
    public List<ItemStack> getEntries() {
        return Collections.unmodifiableList(entries);
    }
}
