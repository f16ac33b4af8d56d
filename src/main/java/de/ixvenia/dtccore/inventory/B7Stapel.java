package de.ixvenia.dtccore.inventory;

import de.calsator.neofab.Bruecke2;

import java.util.OptionalInt;
import java.util.Set;

import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;

/** Feste Stackgrößen für einzelne B7- und Vanilla-Items, die greifen, wenn
 *  Regeln und Kategorien keinen Wert geliefert haben. */
public final class B7Stapel {

    /** Zubereitete b7_butcher-Gerichte bekommen wie cooked_-Items 10er-Stacks. */
    private static final Set<String> ZUBEREITET = Set.of(
            "crackling", "calamari", "mighty_meatball");

    /** Essbares Rohmaterial aus Vanilla, das 125er-Stacks bekommt. */
    private static final Set<String> ROH_VANILLA = Set.of(
            "tropical_fish", "pufferfish", "spider_eye",
            "poisonous_potato", "chorus_fruit", "glow_berries",
            "dried_kelp");

    private B7Stapel() {}

    /** @return korrigierter Stackwert oder unverändert {@code orig}; bei Fehlern
     *          ebenfalls {@code orig}. */
    public static java.util.OptionalInt wert(java.util.OptionalInt orig, Item item,
            String id, net.minecraft.core.component.DataComponentGetter comps) {
        try {
            // A value already present came from a rule or a category and is kept. This class only
            // fills in when nothing was requested, and missing inputs also return orig.
            if (orig == null || orig.isPresent() || id == null || comps == null) return orig;
            Integer max = (Integer) Bruecke2.dcg_get(comps, DataComponents.MAX_STACK_SIZE);
            if (max == null) return orig;
            // Example: a b7_butcher:cooked_ food item at 64 gives 10, and any other b7_butcher
            // food item at 64 gives 125.
            final int ziel = ziel(id, Bruecke2.dc_has(comps, DataComponents.FOOD), max);
            // A target equal to the current maximum counts as no change, so orig is returned.
            return ziel > 0 && ziel != max ? java.util.OptionalInt.of(ziel) : orig;
        } catch (RuntimeException ignored) {
            return orig;
        }
    }

    /** Zielwert für ein Item; -1, wenn der Wert unverändert bleiben soll. */
    static int ziel(String id, boolean essbar, int haben) {
        final int doppelpunkt = id.indexOf(':');
        // Ids without a colon, or with an empty namespace such as ":x", get no target.
        if (doppelpunkt <= 0) return -1;
        final String namespace = id.substring(0, doppelpunkt);
        final String pfad      = id.substring(doppelpunkt + 1);

        // Each branch checks the current maximum. Once an item is raised to 10, 125 or 20 it no
        // longer matches, so a second pass changes nothing.
        if (namespace.equals("b7_butcher") && essbar && haben == 64) {
            return pfad.startsWith("cooked_") || ZUBEREITET.contains(pfad) ? 10 : 125;
        }
        if (namespace.equals("b7_arsenal") && pfad.startsWith("manual_") && haben == 16) {
            return 20;
        }
        if (namespace.equals("minecraft") && essbar && haben == 64) {
            if (pfad.equals("cookie")) return 10;
            if (ROH_VANILLA.contains(pfad)) return 125;
        }
        return -1;
    }
}
