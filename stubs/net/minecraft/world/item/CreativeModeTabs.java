// Stand-in for the game's CreativeModeTabs: plain, only what b7_core calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The vanilla building blocks tab registers itself (empty: the stand-in lists no vanilla items). */
public class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> BUILDING_BLOCKS =
            ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace("building_blocks"));

    static {
        BuiltInRegistries.registry(Registries.CREATIVE_MODE_TAB).register(BUILDING_BLOCKS.identifier(), CreativeModeTab.builder().build());
    }
}
