// Stand-in for the loader's ClientHooks: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.client;

import net.minecraft.client.gui.Font;
import net.minecraft.world.item.ItemStack;

public final class ClientHooks {
    private ClientHooks() {
    }

    /** The font a stack's tooltip uses; no item brings its own font in the stand-in. */
    public static Font getTooltipFont(ItemStack stack, Font fallback) {
        return fallback;
    }
}
