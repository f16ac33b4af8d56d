/*
 * Maps an item id to a category stack maximum from namespace and path patterns, then accepts that
 * value only if it raises the current maximum and stays within OriginalStackLimits.CEILING.
 * category does the pattern matching and returns -1 when no category applies. requestedMaximum
 * filters out null ids, protected items and invalid maxima before calling it. Only minecraft and
 * b7_-prefixed namespaces are considered.
 */
package de.ixvenia.dtccore.inventory;

import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;

/** Category-bound stack maxima for minecraft and b7_ content without an
 *  explicit rule. A category value is only used when it raises the current
 *  maximum; items with protected default components are left alone.
 */
public final class BulkStackCategories {
    /** Ammunition units per slot. */
    private static final Map<String, Integer> AMMO = Map.ofEntries(
            Map.entry("ammo_9mm", 300),
            Map.entry("ammo_45", 300),
            Map.entry("ammo_22mag", 300),
            Map.entry("ammo_357", 300),
            Map.entry("ammo_50mag", 300),
            Map.entry("ammo_57x28", 300),
            Map.entry("ammo_46x30", 300),
            Map.entry("ammo_762x25", 300),
            Map.entry("ammo_500", 300),
            Map.entry("ammo_556x45", 150),
            Map.entry("ammo_545x39", 150),
            Map.entry("ammo_762x39", 150),
            Map.entry("ammo_762x54", 150),
            Map.entry("ammo_68x51", 150),
            Map.entry("ammo_58x42", 150),
            Map.entry("ammo_308", 150),
            Map.entry("ammo_3006", 150),
            Map.entry("ammo_4570", 150),
            Map.entry("ammo_792x57", 150),
            Map.entry("ammo_338", 150),
            Map.entry("ammo_127x99", 150),
            Map.entry("ammo_12g", 150),
            Map.entry("ammo_40mm", 20),
            Map.entry("ammo_rocket", 20));

    /** Unprocessed bulk blocks that get the large block maximum. */
    private static final Set<String> RAW_BLOCKS = Set.of(
            "minecraft:dirt", "minecraft:coarse_dirt", "minecraft:rooted_dirt",
            "minecraft:gravel", "minecraft:red_sand", "minecraft:mud",
            "minecraft:clay", "minecraft:deepslate", "minecraft:cobbled_deepslate",
            "minecraft:tuff", "minecraft:granite", "minecraft:diorite",
            "minecraft:andesite", "minecraft:calcite", "minecraft:netherrack",
            "minecraft:basalt", "minecraft:blackstone", "minecraft:end_stone",
            "minecraft:soul_sand", "minecraft:soul_soil",
            "minecraft:snow_block", "minecraft:dripstone_block");

    /** Feste Werte für einzelne Items. */
    private static final Map<String, Integer> ITEMS = Map.ofEntries(
            Map.entry("minecraft:flint", 1000),
            Map.entry("minecraft:stick", 1000),
            Map.entry("minecraft:brick", 1000),
            Map.entry("minecraft:nether_brick", 1000),
            Map.entry("minecraft:lapis_lazuli", 1000),
            Map.entry("minecraft:quartz", 1000),
            Map.entry("minecraft:amethyst_shard", 1000),
            Map.entry("minecraft:glowstone_dust", 1000),
            Map.entry("minecraft:emerald", 250),
            Map.entry("minecraft:netherite_scrap", 250),
            Map.entry("minecraft:wheat", 125),
            Map.entry("minecraft:sugar", 250),
            Map.entry("b7_behelf:naegel", 1000),
            Map.entry("b7_behelf:schrauben", 1000),
            Map.entry("b7_core:offal", 125),
            Map.entry("b7_butcher:animal_fat", 500),
            Map.entry("b7_core:bloody_rag", 250),
            Map.entry("b7_gear:empty_can", 250));

    private BulkStackCategories() {}

    /**
     * Checks run in a fixed order and the first matching branch wins: ammunition, then non-block
     * arrows and bolts, then plain 64-stack non-food items. A result of -1 means no category.
     */
    static int category(String id, boolean blockItem, boolean food, int vanillaMax) {
        final int colon = id.indexOf(':');
        // An id without a colon or with an empty namespace, such as "stone" or ":stone", gets no
        // category.
        if (colon <= 0) return -1;
        final String namespace = id.substring(0, colon);
        final String path = id.substring(colon + 1);
        final boolean allowedNamespace = namespace.equals("minecraft")
                || namespace.startsWith("b7_");
        if (!allowedNamespace) return -1;

        // Ammo kits are excluded, and an ammo path missing from AMMO yields -1 instead of reaching
        // the later branches.
        if (namespace.equals("b7_arsenal") && path.startsWith("ammo_")
                && !path.startsWith("ammo_kit_")) {
            return AMMO.getOrDefault(path, -1);
        }

        // Arrows and bolts that are not blocks.
        if (!blockItem && (path.endsWith("_arrow") || path.endsWith("_bolt"))) {
            // This branch ignores vanillaMax and food, so "exploding_arrow" gives 50 and
            // "spectral_arrow" gives 150 whatever the current maximum is.
            return path.startsWith("exploding_") ? 50 : 150;
        }

        // Plain 64-stack non-food items; furniture and ruin blocks keep their maximum.
        if (vanillaMax == 64 && !food) {
            if (blockItem) {
                if (namespace.equals("b7_furniture") || namespace.equals("b7_ruins")) return -1;
                // Raw bulk blocks and wood-like blocks such as "minecraft:oak_log" get 6000, and
                // any other plain block such as "minecraft:stone" gets 500.
                return RAW_BLOCKS.contains(id)
                        || path.endsWith("_log") || path.endsWith("_wood")
                        || path.endsWith("_stem") || path.endsWith("_hyphae")
                        || path.endsWith("_planks")
                        ? 6000 : 500;
            }
            // Exact entries are checked first, so a listed id keeps its fixed value even when it
            // would also match a prefix or suffix below.
            final Integer exact = ITEMS.get(id);
            if (exact != null) return exact;
            // The raw_ prefix only counts in the minecraft namespace, so a b7_ raw_ item falls
            // through to the suffix checks.
            if (namespace.equals("minecraft") && path.startsWith("raw_")) return 6000;
            if (path.endsWith("_ingot")) return 500;
            // Nuggets and every remaining item get the same 250.
            if (path.endsWith("_nugget")) return 250;
            return 250;
        }

        // Food items and items whose maximum is not 64 end here unless an earlier branch matched.
        return -1;
    }

    /** The requested maximum, or none if the current default should stand. */
    static OptionalInt requestedMaximum(String id, boolean blockItem, boolean food,
            Integer vanillaMax, boolean protectedByDefaults) {
        // Protected items, null inputs and a maximum below 1 never get a category value.
        if (id == null || vanillaMax == null || protectedByDefaults || vanillaMax < 1) {
            return OptionalInt.empty();
        }
        final int requested = category(id, blockItem, food, vanillaMax);
        // A category can only raise the maximum: with vanillaMax 64, a category of 500 gives 500,
        // while an ammo value of 20 or the -1 no-category value gives empty.
        return requested > vanillaMax && requested <= OriginalStackLimits.CEILING
                ? OptionalInt.of(requested)
                : OptionalInt.empty();
    }
}
