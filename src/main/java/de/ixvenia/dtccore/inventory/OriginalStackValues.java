/*
 * Supplies the fixed table of per-item stack rules, currently a single entry for the mod's
 * currency.
 */
package de.ixvenia.dtccore.inventory;

import java.util.Map;

/** The explicit per-item-id stack rules that BulkStackRules reads. */
final class OriginalStackValues {
    private OriginalStackValues() {}

    /**
     * Only the mod's own items that a rule group names. The expected maximum is the item's
     * registered default; the currency gets the 1000 of the small bulk goods.
     */
    static Map<String, BulkStackRules.Rule> create() {
        // Map.of yields an immutable map that rejects null and duplicate keys and takes at most
        // ten pairs, so a longer table needs Map.ofEntries.
        return Map.of(
                "b7_core:dollars", new BulkStackRules.Rule(BulkStackRules.Group.CURRENCY, 64, 1000));
    }
}
