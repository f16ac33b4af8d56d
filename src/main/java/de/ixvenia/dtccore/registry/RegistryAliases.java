/*
 * Adds a registry alias pointing one resource location at another, but only for Forge's concrete
 * ForgeRegistry; any other registry type is left unchanged and only a warning is logged.
 */
package de.ixvenia.dtccore.registry;

import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.IForgeRegistry;

import org.slf4j.Logger;

/**
 * Internal helper for adding registry aliases.
 */
final class RegistryAliases {
    private static final Logger LOGGER = LogUtils.getLogger();

    private RegistryAliases() {
    }

    /**
     * Nothing is thrown and nothing is returned on the unsupported path, so callers cannot tell
     * whether the alias was added.
     */
    static <T> void add(IForgeRegistry<T> registry, ResourceLocation alias, ResourceLocation target) {
        if (registry instanceof ForgeRegistry<?> forgeRegistry) {
            forgeRegistry.addAlias(alias, target);
            return;
        }

        LOGGER.warn("[b7_core] cannot add registry alias {} -> {} ({} is no ForgeRegistry)", alias, target, registry);
    }
}
