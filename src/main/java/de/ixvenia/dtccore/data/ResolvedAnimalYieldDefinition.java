/*
 * Binds a definition to registry Item objects and rolls one field-dressing result from it.
 * rollServer draws meat, hide, offal, fat and bones in that order, then each special resource,
 * scaling every draw through ToolQuality.adjustYield. It returns an immutable YieldRoll. Because
 * draws come from one RandomSource in a fixed order, the same seed gives the same result.
 */
package de.ixvenia.dtccore.data;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;

/**
 * Datapack definition bound to its resolved registry items.
 */
public record ResolvedAnimalYieldDefinition(Identifier id, AnimalYieldDefinition definition, Item meatItem,
                                            List<ResolvedSpecialResource> specialResources) {
    public ResolvedAnimalYieldDefinition {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(definition, "definition");
        Objects.requireNonNull(meatItem, "meatItem");
        specialResources = List.copyOf(specialResources);
    }

    /**
     * Rolls all component ranges using the server's authoritative random source.
     */
    public YieldRoll rollServer(RandomSource serverRandom, ToolQuality toolQuality, boolean juvenile) {
        Objects.requireNonNull(serverRandom, "serverRandom");
        Objects.requireNonNull(toolQuality, "toolQuality");
        // The juvenile multiplier scales special resources as well as the five main components;
        // adults use 1.0.
        float ageMultiplier = juvenile ? definition.juvenileMultiplier() : 1.0F;
        int meat = rollRange(serverRandom, definition.meat(), toolQuality, ageMultiplier);
        int hide = rollRange(serverRandom, definition.hide(), toolQuality, ageMultiplier);
        int offal = rollRange(serverRandom, definition.offal(), toolQuality, ageMultiplier);
        int fat = rollRange(serverRandom, definition.fat(), toolQuality, ageMultiplier);
        int bones = rollRange(serverRandom, definition.bones(), toolQuality, ageMultiplier);
        Map<Item, Integer> specials = new LinkedHashMap<>();
        for (ResolvedSpecialResource resource : specialResources) {
            // An amount is drawn only when the chance passes, so the number of random draws varies
            // with earlier outcomes.
            if (serverRandom.nextFloat() < resource.chance()) {
                int amount = rollRange(serverRandom, resource.amount(), toolQuality, ageMultiplier);
                // Zero results are dropped, so the map holds only positive counts. merge sums the
                // amounts when two entries resolve to the same Item. YieldRoll copies the map with
                // Map.copyOf, so its iteration order is unspecified.
                if (amount > 0) {
                    specials.merge(resource.item(), amount, Integer::sum);
                }
            }
        }
        return new YieldRoll(meatItem, meat, hide, offal, fat, bones, specials);
    }

    private static int rollRange(RandomSource random, AnimalYieldDefinition.YieldRange range,
                                 ToolQuality quality, float ageMultiplier) {
        // Relies on min <= max from validation so the width is positive. For min 2 and max 5,
        // width is 4 and nextInt gives 0 to 3, so the base is 2 to 5.
        int width = range.max() - range.min() + 1;
        int base = range.min() + random.nextInt(width);
        // Base 4 with SIMPLE quality and a juvenile multiplier of 0.5 gives round(4 × 1.0 × 0.5) =
        // 2.
        return quality.adjustYield(base, ageMultiplier);
    }

    /** Special resource with its item resolved from the registry. */
    public record ResolvedSpecialResource(Item item, AnimalYieldDefinition.YieldRange amount, float chance) {
        public ResolvedSpecialResource {
            Objects.requireNonNull(item, "item");
            Objects.requireNonNull(amount, "amount");
        }
    }

    /** Server-side result of a yield roll. */
    public record YieldRoll(Item meatItem, int meat, int hide, int offal, int fat, int bones,
                            Map<Item, Integer> specialResources) {
        public YieldRoll {
            Objects.requireNonNull(meatItem, "meatItem");
            specialResources = java.util.Map.copyOf(specialResources);
        }
    }
}
