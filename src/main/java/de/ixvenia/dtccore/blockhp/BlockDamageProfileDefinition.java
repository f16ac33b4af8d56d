/*
 * Decodes a block-damage profile with Mojang's Codec library from nested data: top-level target
 * and weaponClass strings plus damage, ballistics and handling objects. resolve flattens these
 * into a BlockDamageProfile. Decoding only checks that each key is present and has the right type.
 * Range checks happen when resolve calls the BlockDamageProfile constructor, which throws
 * IllegalArgumentException for invalid values. The nested records group the fields as the data
 * format nests them, and resolve reads their components directly.
 */
package de.ixvenia.dtccore.blockhp;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record BlockDamageProfileDefinition(
        String target,
        String weaponClass,
        Damage damage,
        Ballistics ballistics,
        Handling handling
) {
    /**
     * Every key uses fieldOf, so a missing key fails decoding instead of taking a default. The
     * order of the group entries must match the canonical constructor, because apply passes the
     * decoded values to BlockDamageProfileDefinition::new by position.
     */
    public static final Codec<BlockDamageProfileDefinition> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("target").forGetter(BlockDamageProfileDefinition::target),
            Codec.STRING.fieldOf("weaponClass").forGetter(BlockDamageProfileDefinition::weaponClass),
            Damage.CODEC.fieldOf("damage").forGetter(BlockDamageProfileDefinition::damage),
            Ballistics.CODEC.fieldOf("ballistics").forGetter(BlockDamageProfileDefinition::ballistics),
            Handling.CODEC.fieldOf("handling").forGetter(BlockDamageProfileDefinition::handling)
    ).apply(instance, BlockDamageProfileDefinition::new));

    /**
     * The caller supplies id, and target is not copied into the profile. A definition that decoded
     * cleanly can still throw here: for example, attacksPerMinute 0, armorPenetration 1.5 or a
     * negative multiplier all fail the profile constructor.
     */
    public BlockDamageProfile resolve(String id) {
        // Values are reordered into the flat profile's parameter order. qualityMultiplier and
        // powerAttackMultiplier come from handling, not damage, and maxAssemblyDamage comes from
        // ballistics. Swapping two same-typed arguments here would still compile but would
        // silently mix up values.
        return new BlockDamageProfile(
                id,
                weaponClass,
                damage.baseBlockDamage,
                handling.attacksPerMinute,
                handling.impactTimeSeconds,
                handling.hitWindowEndSeconds,
                handling.powerAttacksPerMinute,
                handling.powerImpactTimeSeconds,
                handling.powerHitWindowEndSeconds,
                handling.exhaustionCost,
                handling.powerExhaustionMultiplier,
                damage.softMultiplier,
                damage.woodMultiplier,
                damage.glassMultiplier,
                damage.earthMultiplier,
                damage.organicMultiplier,
                damage.stoneMultiplier,
                damage.masonryMultiplier,
                damage.concreteMultiplier,
                damage.metalMultiplier,
                damage.reinforcedMetalMultiplier,
                ballistics.armorPenetration,
                ballistics.projectilePenetration,
                ballistics.effectiveRange,
                ballistics.falloffPerBlock,
                handling.qualityMultiplier,
                handling.powerAttackMultiplier,
                handling.durabilityCost,
                handling.ammoProfile,
                handling.explosionProfile,
                ballistics.maxAssemblyDamage
        );
    }

    /**
     * Holds the base damage and one multiplier per material group. In BlockDamageProfile.damage,
     * BRICK and MASONRY use masonryMultiplier, STEEL and VAULT_DOOR use reinforcedMetalMultiplier,
     * and UNKNOWN uses the smaller of wood and stone. Each must be finite and non-negative once
     * resolved.
     */
    public record Damage(
            double baseBlockDamage,
            double softMultiplier,
            double woodMultiplier,
            double glassMultiplier,
            double earthMultiplier,
            double organicMultiplier,
            double stoneMultiplier,
            double masonryMultiplier,
            double concreteMultiplier,
            double metalMultiplier,
            double reinforcedMetalMultiplier
    ) {
        /**
         * Private, yet readable from the enclosing record's CODEC because nested members of one
         * top-level type share access. JSON keys equal the component names, for example
         * baseBlockDamage: 4.0.
         */
        private static final Codec<Damage> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.DOUBLE.fieldOf("baseBlockDamage").forGetter(Damage::baseBlockDamage),
                Codec.DOUBLE.fieldOf("softMultiplier").forGetter(Damage::softMultiplier),
                Codec.DOUBLE.fieldOf("woodMultiplier").forGetter(Damage::woodMultiplier),
                Codec.DOUBLE.fieldOf("glassMultiplier").forGetter(Damage::glassMultiplier),
                Codec.DOUBLE.fieldOf("earthMultiplier").forGetter(Damage::earthMultiplier),
                Codec.DOUBLE.fieldOf("organicMultiplier").forGetter(Damage::organicMultiplier),
                Codec.DOUBLE.fieldOf("stoneMultiplier").forGetter(Damage::stoneMultiplier),
                Codec.DOUBLE.fieldOf("masonryMultiplier").forGetter(Damage::masonryMultiplier),
                Codec.DOUBLE.fieldOf("concreteMultiplier").forGetter(Damage::concreteMultiplier),
                Codec.DOUBLE.fieldOf("metalMultiplier").forGetter(Damage::metalMultiplier),
                Codec.DOUBLE.fieldOf("reinforcedMetalMultiplier").forGetter(Damage::reinforcedMetalMultiplier)
        ).apply(instance, Damage::new));
    }

    /**
     * Both penetration values must lie between 0 and 1 once resolved. maxAssemblyDamage caps the
     * formula result in damage() only when no melee reference applies.
     */
    public record Ballistics(
            double armorPenetration,
            double projectilePenetration,
            double effectiveRange,
            double falloffPerBlock,
            double maxAssemblyDamage
    ) {
        /**
         * Key names must match the data exactly; a misspelled key fails the whole definition, not
         * just this group.
         */
        private static final Codec<Ballistics> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.DOUBLE.fieldOf("armorPenetration").forGetter(Ballistics::armorPenetration),
                Codec.DOUBLE.fieldOf("projectilePenetration").forGetter(Ballistics::projectilePenetration),
                Codec.DOUBLE.fieldOf("effectiveRange").forGetter(Ballistics::effectiveRange),
                Codec.DOUBLE.fieldOf("falloffPerBlock").forGetter(Ballistics::falloffPerBlock),
                Codec.DOUBLE.fieldOf("maxAssemblyDamage").forGetter(Ballistics::maxAssemblyDamage)
        ).apply(instance, Ballistics::new));
    }

    /**
     * For both normal and power swings, impact time must not exceed the end of the hit window, and
     * power attacks per minute must be positive. durabilityCost is an int and must not be
     * negative.
     */
    public record Handling(
            double attacksPerMinute,
            double impactTimeSeconds,
            double hitWindowEndSeconds,
            double powerAttacksPerMinute,
            double powerImpactTimeSeconds,
            double powerHitWindowEndSeconds,
            double exhaustionCost,
            double powerExhaustionMultiplier,
            double qualityMultiplier,
            double powerAttackMultiplier,
            int durabilityCost,
            String ammoProfile,
            String explosionProfile
    ) {
        /**
         * ammoProfile and explosionProfile stay plain strings. melee() and shotgun() compare them
         * exactly against none and shotgun, so case and spelling in the data decide those checks.
         */
        private static final Codec<Handling> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.DOUBLE.fieldOf("attacksPerMinute").forGetter(Handling::attacksPerMinute),
                Codec.DOUBLE.fieldOf("impactTimeSeconds").forGetter(Handling::impactTimeSeconds),
                Codec.DOUBLE.fieldOf("hitWindowEndSeconds").forGetter(Handling::hitWindowEndSeconds),
                Codec.DOUBLE.fieldOf("powerAttacksPerMinute").forGetter(Handling::powerAttacksPerMinute),
                Codec.DOUBLE.fieldOf("powerImpactTimeSeconds").forGetter(Handling::powerImpactTimeSeconds),
                Codec.DOUBLE.fieldOf("powerHitWindowEndSeconds").forGetter(Handling::powerHitWindowEndSeconds),
                Codec.DOUBLE.fieldOf("exhaustionCost").forGetter(Handling::exhaustionCost),
                Codec.DOUBLE.fieldOf("powerExhaustionMultiplier").forGetter(Handling::powerExhaustionMultiplier),
                Codec.DOUBLE.fieldOf("qualityMultiplier").forGetter(Handling::qualityMultiplier),
                Codec.DOUBLE.fieldOf("powerAttackMultiplier").forGetter(Handling::powerAttackMultiplier),
                Codec.INT.fieldOf("durabilityCost").forGetter(Handling::durabilityCost),
                Codec.STRING.fieldOf("ammoProfile").forGetter(Handling::ammoProfile),
                Codec.STRING.fieldOf("explosionProfile").forGetter(Handling::explosionProfile)
        ).apply(instance, Handling::new));
    }
}
