// Stand-in for the game's DyeColor: plain, only what b7_core calls.
package net.minecraft.world.item;

import java.util.Locale;

public enum DyeColor {
    /**
     * Only two of the game's sixteen colours exist here.
     */
    WHITE,
    GRAY;

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
