/*
 * Supplies a fixed tick interval, read once from a system property.
 */
package de.ixvenia.dtccore.server;

import net.minecraft.world.item.ItemStack;

public final class B7Schlagtempo {
    // Abstand in Ticks, per Systemeigenschaft überschreibbar.
    private static final long ABSTAND = Long.getLong("b7.aufwerten.abstandTicks", 12L);

    private B7Schlagtempo() {}

    /**
     * The stack is ignored; every weapon gets 12 ticks unless the property holds a parseable long.
     */
    public static long abstand(ItemStack referenzwaffe) {
        return ABSTAND;
    }
}
