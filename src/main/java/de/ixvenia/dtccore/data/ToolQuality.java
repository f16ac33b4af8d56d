/*
 * Classifies a held item into one of five tiers through item tags. Each tier carries fixed
 * multipliers for time, yield, resource damage, durability and noise. forStack chooses the tier,
 * and each adjust method applies one multiplier with its own rounding and clamping. UNSUITABLE is
 * the result for empty stacks and for items that match none of the checked tags.
 */
package de.ixvenia.dtccore.data;

import de.ixvenia.dtccore.DtcCore;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Ordered quality assigned to a held field-dressing tool item.
 */
public enum ToolQuality {
    UNSUITABLE("unsuitable", 2.50F, 0.35F, 2.00F, 2.00F, 1.50F),
    IMPROVISED("improvised", 1.75F, 0.60F, 1.50F, 1.50F, 1.30F),
    SIMPLE("simple", 1.00F, 1.00F, 1.00F, 1.00F, 1.00F),
    GOOD("good", 0.80F, 1.10F, 0.65F, 0.80F, 0.85F),
    PROFESSIONAL("professional", 0.65F, 1.20F, 0.35F, 0.65F, 0.70F);

    // Overlapping tags resolve to the strongest quality.
    private static final ToolQuality[] MATCH_PRIORITY = {PROFESSIONAL, GOOD, SIMPLE, IMPROVISED};
    /**
     * Caps on the scaled results. For example, the largest allowed base duration, 72,000 ticks,
     * times UNSUITABLE's 2.5 is exactly 180,000.
     */
    private static final int MAX_ADJUSTED_DURATION_TICKS = 180_000;
    private static final int MAX_DURABILITY_COST = 16_384;
    private final TagKey<Item> itemTag;
    private final float timeMultiplier;
    private final float yieldMultiplier;
    private final float resourceDamageMultiplier;
    private final float durabilityMultiplier;
    private final float noiseMultiplier;

    ToolQuality(String tagPath, float timeMultiplier, float yieldMultiplier, float resourceDamageMultiplier,
                float durabilityMultiplier, float noiseMultiplier) {
        // Each tier's tag lives under the "field_dressing_tools/" path built from tagPath.
        this.itemTag = TagKey.create(Registries.ITEM, DtcCore.id("field_dressing_tools/" + tagPath));
        this.timeMultiplier = timeMultiplier;
        this.yieldMultiplier = yieldMultiplier;
        this.resourceDamageMultiplier = resourceDamageMultiplier;
        this.durabilityMultiplier = durabilityMultiplier;
        this.noiseMultiplier = noiseMultiplier;
    }

    /**
     * Classifies a stack by the strongest matching tool tag.
     */
    public static ToolQuality forStack(ItemStack stack) {
        if (stack.isEmpty()) {
            return UNSUITABLE;
        }
        // Checks the strongest tier first, so an item in both the good and simple tags resolves to
        // GOOD. UNSUITABLE is not in the list, so its own tag never selects it.
        for (ToolQuality quality : MATCH_PRIORITY) {
            if (stack.is(quality.itemTag)) {
                return quality;
            }
        }
        return UNSUITABLE;
    }

    public TagKey<Item> itemTag() {
        return itemTag;
    }

    public float timeMultiplier() {
        return timeMultiplier;
    }

    public float yieldMultiplier() {
        return yieldMultiplier;
    }

    public float resourceDamageMultiplier() {
        return resourceDamageMultiplier;
    }

    public float durabilityMultiplier() {
        return durabilityMultiplier;
    }

    public float noiseMultiplier() {
        return noiseMultiplier;
    }

    /**
     * Rounds and clamps base*modifier without losing positive work during integer conversion.
     */
    public int adjustDurationTicks(int baseTicks) {
        if (baseTicks <= 0) {
            return 0;
        }
        // Math.round(float) saturates at Integer.MAX_VALUE rather than overflowing. Base 100 with
        // GOOD gives 80, and the lower clamp keeps any positive base at 1 or more.
        return clampPositive(Math.round(baseTicks * timeMultiplier), MAX_ADJUSTED_DURATION_TICKS);
    }

    /**
     * Applies an additional age multiplier and this quality with 64-bit overflow protection.
     */
    public int adjustYield(int baseYield, float additionalMultiplier) {
        if (baseYield <= 0 || additionalMultiplier <= 0.0F) {
            return 0;
        }
        // The double arithmetic avoids int overflow. Unlike duration, yield can round to zero:
        // base 1 with UNSUITABLE gives round(0.35) = 0, and base 3 with UNSUITABLE and a juvenile
        // multiplier of 0.5 gives round(0.525) = 1.
        long adjusted = Math.round((double) baseYield * yieldMultiplier * additionalMultiplier);
        return (int) Math.min(AnimalYieldDefinition.MAX_ROLLED_RESOURCE_YIELD, Math.max(0L, adjusted));
    }

    /**
     * Returns the base chance scaled by this quality, capped at 1.
     */
    public float adjustResourceDamageChance(float baseChance) {
        if (!Float.isFinite(baseChance) || baseChance <= 0.0F) {
            return 0.0F;
        }
        // UNSUITABLE turns 0.6 into 1.2, which is capped to 1.0. PROFESSIONAL turns 0.4 into 0.14.
        // NaN and infinite inputs give 0 through the check above.
        return Math.min(1.0F, baseChance * resourceDamageMultiplier);
    }

    /**
     * Scales a durability cost by this quality; positive costs stay at least 1.
     */
    public int adjustDurabilityCost(int baseCost) {
        if (baseCost <= 0) {
            return 0;
        }
        // Base 1 with PROFESSIONAL gives round(0.65) = 1. The lower clamp also keeps any positive
        // cost from reaching 0.
        return clampPositive(Math.round(baseCost * durabilityMultiplier), MAX_DURABILITY_COST);
    }

    /**
     * @return non-negative noise strength scaled by this quality.
     */
    public float adjustNoiseStrength(float baseStrength) {
        if (!Float.isFinite(baseStrength) || baseStrength <= 0.0F) {
            return 0.0F;
        }
        // No upper cap applies here; UNSUITABLE scales a strength of 10 to 15.
        return baseStrength * noiseMultiplier;
    }

    /**
     * Raises zero or negative values to 1, so callers pass only positive bases to keep a zero
     * result for zero work.
     */
    private static int clampPositive(int value, int maximum) {
        return Math.max(1, Math.min(maximum, value));
    }
}
