// Stand-in for the Sodium config API's OptionImpact: plain, only what b7_core calls.
package net.caffeinemc.mods.sodium.api.config.option;

/** How much an option costs in performance. */
public enum OptionImpact {
    MEDIUM
}
