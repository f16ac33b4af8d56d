/*
 * Decodes and validates a datapack entry describing what field dressing one entity type or entity
 * tag yields. Each nested record (YieldRange, SpecialResource, FreshnessTimes) has a raw codec
 * that checks single-field ranges and a wrapped codec that adds its cross-field check. The
 * top-level CODEC then runs validate, which applies the rules that span fields: one target,
 * ordered ranges, ordered freshness times and unique special items. validateForRegistration
 * exposes the same check for definitions that were loaded or built outside CODEC.
 */
package de.ixvenia.dtccore.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * Data-driven field dressing definition for one entity type or entity tag.
 */
public record AnimalYieldDefinition(Optional<Identifier> entityType, Optional<Identifier> tag,
                                    SizeClass sizeClass, Identifier meatItem, YieldRange meat, YieldRange hide,
                                    YieldRange offal, YieldRange fat, YieldRange bones,
                                    List<SpecialResource> specialResources, boolean quarterAllowed,
                                    int baseDurationTicks, FreshnessTimes freshness, float scentMultiplier,
                                    float juvenileMultiplier) {
    /**
     * MAX_RESOURCE_YIELD bounds each configured min and max. MAX_ROLLED_RESOURCE_YIELD is the cap
     * that ToolQuality.adjustYield applies after the multipliers.
     */
    public static final int MAX_RESOURCE_YIELD = 4096;
    public static final int MAX_ROLLED_RESOURCE_YIELD = 16_384;
    private static final int MAX_SPECIAL_RESOURCES = 16;
    private static final int MAX_BASE_DURATION_TICKS = 72_000;
    /**
     * Upper bound for each freshness boundary, enforced per field by FreshnessTimes.TIME_CODEC.
     */
    private static final long MAX_FRESHNESS_TICKS = 12_096_000L;
    private static final Codec<Float> SCENT_MULTIPLIER_CODEC =
        rangedFloat(0.0F, 16.0F, "scent_multiplier");
    private static final Codec<Float> JUVENILE_MULTIPLIER_CODEC =
        rangedFloat(0.0F, 1.0F, "juvenile_multiplier");
    /**
     * Only the entry count is limited here. Each entry is checked by SpecialResource.CODEC, and
     * duplicate items are rejected later in validate.
     */
    private static final Codec<List<SpecialResource>> SPECIAL_RESOURCES_CODEC =
        SpecialResource.CODEC.listOf().validate(resources -> resources.size() <= MAX_SPECIAL_RESOURCES
            ? DataResult.success(resources)
            : DataResult.error(() -> "At most " + MAX_SPECIAL_RESOURCES + " special resources are allowed"));
    /**
     * Maps JSON field names to components and checks only per-field ranges. A missing
     * special_resources becomes an empty list, and every other field except the two optional
     * targets is required.
     */
    private static final Codec<AnimalYieldDefinition> RAW_CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Identifier.CODEC.optionalFieldOf("entity_type").forGetter(AnimalYieldDefinition::entityType),
        Identifier.CODEC.optionalFieldOf("tag").forGetter(AnimalYieldDefinition::tag),
        SizeClass.CODEC.fieldOf("size_class").forGetter(AnimalYieldDefinition::sizeClass),
        Identifier.CODEC.fieldOf("meat_item").forGetter(AnimalYieldDefinition::meatItem),
        YieldRange.CODEC.fieldOf("meat").forGetter(AnimalYieldDefinition::meat),
        YieldRange.CODEC.fieldOf("hide").forGetter(AnimalYieldDefinition::hide),
        YieldRange.CODEC.fieldOf("offal").forGetter(AnimalYieldDefinition::offal),
        YieldRange.CODEC.fieldOf("fat").forGetter(AnimalYieldDefinition::fat),
        YieldRange.CODEC.fieldOf("bones").forGetter(AnimalYieldDefinition::bones),
        SPECIAL_RESOURCES_CODEC.optionalFieldOf("special_resources", List.of())
            .forGetter(AnimalYieldDefinition::specialResources),
        Codec.BOOL.fieldOf("quarter_allowed").forGetter(AnimalYieldDefinition::quarterAllowed),
        Codec.intRange(1, MAX_BASE_DURATION_TICKS).fieldOf("base_duration_ticks")
            .forGetter(AnimalYieldDefinition::baseDurationTicks),
        FreshnessTimes.CODEC.fieldOf("freshness").forGetter(AnimalYieldDefinition::freshness),
        SCENT_MULTIPLIER_CODEC.fieldOf("scent_multiplier").forGetter(AnimalYieldDefinition::scentMultiplier),
        JUVENILE_MULTIPLIER_CODEC.fieldOf("juvenile_multiplier")
            .forGetter(AnimalYieldDefinition::juvenileMultiplier)
    ).apply(instance, AnimalYieldDefinition::new));
    /**
     * flatXmap runs validate both after decoding and before encoding, so an invalid in-memory
     * instance fails to serialize as well as to load.
     */
    public static final Codec<AnimalYieldDefinition> CODEC =
        RAW_CODEC.flatXmap(AnimalYieldDefinition::validate, AnimalYieldDefinition::validate);

    /**
     * Rejects nulls, but numeric ranges are not checked here, so a directly constructed instance
     * can hold out-of-range values until validate runs. List.copyOf makes the list unmodifiable
     * and throws on a null list or null elements.
     */
    public AnimalYieldDefinition {
        Objects.requireNonNull(entityType, "entityType");
        Objects.requireNonNull(tag, "tag");
        Objects.requireNonNull(sizeClass, "sizeClass");
        Objects.requireNonNull(meatItem, "meatItem");
        Objects.requireNonNull(meat, "meat");
        Objects.requireNonNull(hide, "hide");
        Objects.requireNonNull(offal, "offal");
        Objects.requireNonNull(fat, "fat");
        Objects.requireNonNull(bones, "bones");
        specialResources = List.copyOf(specialResources);
        Objects.requireNonNull(freshness, "freshness");
    }

    /**
     * After validation exactly one target is present, so false means the definition targets
     * entityType.
     */
    public boolean targetsTag() {
        return tag.isPresent();
    }

    /**
     * Returns the exact entity ID or entity-tag ID configured by this datapack definition.
     */
    public Identifier targetId() {
        // Falls back to the tag only when entityType is empty. If neither is present,
        // tag.orElseThrow throws NoSuchElementException, which validated definitions cannot reach.
        return entityType.orElseGet(tag::orElseThrow);
    }

    /**
     * Runs the full datapack invariant validation for definitions loaded from registry resources.
     */
    public DataResult<AnimalYieldDefinition> validateForRegistration() {
        return validate();
    }

    /**
     * Checks run in a fixed order and only the first failure is reported. Each nested error
     * message is re-wrapped so the result type matches this record. Setting both entity_type and
     * tag fails, and so does setting neither, because both isPresent calls then return the same
     * value.
     */
    private DataResult<AnimalYieldDefinition> validate() {
        if (entityType.isPresent() == tag.isPresent()) {
            return DataResult.error(() -> "Exactly one of entity_type or tag must be present");
        }
        // Revalidates with the real field name, so the message reads, for example, "meat minimum 5
        // exceeds maximum 2" rather than the generic "yield" label used by YieldRange.CODEC.
        DataResult<YieldRange> meatValidation = meat.validate("meat");
        if (meatValidation.isError()) {
            return DataResult.error(() -> meatValidation.error().orElseThrow().message());
        }
        DataResult<YieldRange> hideValidation = hide.validate("hide");
        if (hideValidation.isError()) {
            return DataResult.error(() -> hideValidation.error().orElseThrow().message());
        }
        DataResult<YieldRange> offalValidation = offal.validate("offal");
        if (offalValidation.isError()) {
            return DataResult.error(() -> offalValidation.error().orElseThrow().message());
        }
        DataResult<YieldRange> fatValidation = fat.validate("fat");
        if (fatValidation.isError()) {
            return DataResult.error(() -> fatValidation.error().orElseThrow().message());
        }
        DataResult<YieldRange> boneValidation = bones.validate("bones");
        if (boneValidation.isError()) {
            return DataResult.error(() -> boneValidation.error().orElseThrow().message());
        }
        DataResult<FreshnessTimes> freshnessValidation = freshness.validate();
        if (freshnessValidation.isError()) {
            return DataResult.error(() -> freshnessValidation.error().orElseThrow().message());
        }
        // HashSet.add returns false on the second occurrence of an item ID, so two entries for the
        // same item fail even when their amounts or chances differ.
        Set<Identifier> seenSpecialItems = new HashSet<>();
        for (SpecialResource resource : specialResources) {
            DataResult<SpecialResource> validation = resource.validate();
            if (validation.isError()) {
                return DataResult.error(() -> validation.error().orElseThrow().message());
            }
            if (!seenSpecialItems.add(resource.item())) {
                return DataResult.error(() -> "Duplicate special resource item " + resource.item());
            }
        }
        return DataResult.success(this);
    }

    /**
     * Bounds are inclusive and Float.isFinite rejects NaN and infinities. For scent_multiplier,
     * 16.0 is accepted and 16.01 is rejected.
     */
    private static Codec<Float> rangedFloat(float minimum, float maximum, String fieldName) {
        return Codec.FLOAT.validate(value -> Float.isFinite(value) && value >= minimum && value <= maximum
            ? DataResult.success(value)
            : DataResult.error(() -> fieldName + " must be finite and within [" + minimum + ", " + maximum + "]"));
    }

    /** Size bucket of the animal. */
    public enum SizeClass {
        SMALL,
        MEDIUM,
        LARGE;

        /**
         * Decoding uppercases with Locale.ROOT, so "Large" becomes LARGE regardless of the default
         * locale, and encoding writes lowercase names. Unknown names become a DataResult error
         * instead of the IllegalArgumentException thrown by valueOf.
         */
        public static final Codec<SizeClass> CODEC = Codec.STRING.comapFlatMap(value -> {
            try {
                return DataResult.success(valueOf(value.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException exception) {
                return DataResult.error(() -> "Unknown size_class '" + value + "'");
            }
        }, value -> value.name().toLowerCase(Locale.ROOT));
    }

    /** Inclusive item-count range before tool-quality and age modifiers are applied. */
    public record YieldRange(int min, int max) {
        /**
         * With min and max both 0, rollRange has width 1 and always produces a base of 0.
         */
        public static final YieldRange ZERO = new YieldRange(0, 0);
        /**
         * Each bound is limited independently to [0, MAX_RESOURCE_YIELD]; their ordering is
         * checked by validate through CODEC.
         */
        private static final Codec<YieldRange> RAW_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(0, MAX_RESOURCE_YIELD).fieldOf("min").forGetter(YieldRange::min),
            Codec.intRange(0, MAX_RESOURCE_YIELD).fieldOf("max").forGetter(YieldRange::max)
        ).apply(instance, YieldRange::new));
        public static final Codec<YieldRange> CODEC = RAW_CODEC.flatXmap(
            range -> range.validate("yield"),
            range -> range.validate("yield")
        );

        /**
         * Equal bounds are allowed and give a fixed yield. min 3 with max 2 fails.
         */
        private DataResult<YieldRange> validate(String fieldName) {
            return min <= max
                ? DataResult.success(this)
                : DataResult.error(() -> fieldName + " minimum " + min + " exceeds maximum " + max);
        }
    }

    /** An independent optional drop rolled during field dressing. */
    public record SpecialResource(Identifier item, YieldRange amount, float chance) {
        /**
         * Inclusive range [0, 1]; a missing chance defaults to 1.0. rollServer compares this
         * against nextFloat(), which is in [0, 1), so 1.0 always drops the item.
         */
        private static final Codec<Float> CHANCE_CODEC = rangedFloat(0.0F, 1.0F, "chance");
        private static final Codec<SpecialResource> RAW_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Identifier.CODEC.fieldOf("item").forGetter(SpecialResource::item),
            YieldRange.CODEC.fieldOf("amount").forGetter(SpecialResource::amount),
            CHANCE_CODEC.optionalFieldOf("chance", 1.0F).forGetter(SpecialResource::chance)
        ).apply(instance, SpecialResource::new));
        public static final Codec<SpecialResource> CODEC = RAW_CODEC.flatXmap(
            SpecialResource::validate,
            SpecialResource::validate
        );

        public SpecialResource {
            Objects.requireNonNull(item, "item");
            Objects.requireNonNull(amount, "amount");
        }

        /**
         * Labels a range error with the item ID so the failing entry can be found in a list of
         * specials.
         */
        private DataResult<SpecialResource> validate() {
            DataResult<YieldRange> rangeValidation = amount.validate("special resource " + item);
            return rangeValidation.isSuccess()
                ? DataResult.success(this)
                : DataResult.error(() -> rangeValidation.error().orElseThrow().message());
        }
    }

    /** Strictly increasing tick boundaries for freshness states. */
    public record FreshnessTimes(long freshTicks, long staleTicks, long spoiledTicks, long skeletonizedTicks) {
        /**
         * Each boundary must lie in [0, MAX_FRESHNESS_TICKS]; the ordering between the four fields
         * is checked by validate.
         */
        private static final Codec<Long> TIME_CODEC = Codec.LONG.validate(value -> value >= 0
            && value <= MAX_FRESHNESS_TICKS
            ? DataResult.success(value)
            : DataResult.error(() -> "Freshness time must be within [0, " + MAX_FRESHNESS_TICKS + "]"));
        private static final Codec<FreshnessTimes> RAW_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            TIME_CODEC.fieldOf("fresh_ticks").forGetter(FreshnessTimes::freshTicks),
            TIME_CODEC.fieldOf("stale_ticks").forGetter(FreshnessTimes::staleTicks),
            TIME_CODEC.fieldOf("spoiled_ticks").forGetter(FreshnessTimes::spoiledTicks),
            TIME_CODEC.fieldOf("skeletonized_ticks").forGetter(FreshnessTimes::skeletonizedTicks)
        ).apply(instance, FreshnessTimes::new));
        public static final Codec<FreshnessTimes> CODEC = RAW_CODEC.flatXmap(
            FreshnessTimes::validate,
            FreshnessTimes::validate
        );

        /**
         * Equal neighbours fail. For example, 100, 200, 200, 300 is rejected because stale equals
         * spoiled.
         */
        private DataResult<FreshnessTimes> validate() {
            return freshTicks < staleTicks && staleTicks < spoiledTicks && spoiledTicks < skeletonizedTicks
                ? DataResult.success(this)
                : DataResult.error(() -> "Freshness times must be strictly increasing");
        }
    }
}
