// Stand-in for the Sodium config API's ConfigEntryPoint: plain, only what b7_core calls.
package net.caffeinemc.mods.sodium.api.config;

import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;

/** A mod's entry into Sodium's options screen. */
public interface ConfigEntryPoint {
    void registerConfigLate(ConfigBuilder builder);
}
