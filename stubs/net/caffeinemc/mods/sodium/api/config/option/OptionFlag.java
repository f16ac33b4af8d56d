// Stand-in for the Sodium config API's OptionFlag: plain, only what b7_core calls.
package net.caffeinemc.mods.sodium.api.config.option;

/** What has to happen for a changed option to take effect. */
public enum OptionFlag {
    REQUIRES_ASSET_RELOAD
}
