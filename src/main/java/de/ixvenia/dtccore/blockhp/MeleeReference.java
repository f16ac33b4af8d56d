/*
 * Immutable reference stats for a melee weapon: entity and block damage with power-attack
 * variants, cadence, stamina costs and material multipliers. The canonical constructor validates
 * all numbers; the shorter constructor sets the power cadence to 0, which makes
 * attacksPerMinute(true, ratio) derive it from the base cadence. The damage methods scale the
 * stored values by a caller-supplied quality multiplier and, for blocks, by a material multiplier.
 */
package de.ixvenia.dtccore.blockhp;

/// Referenzwerte einer serverseitigen Nahkampfwaffe.
public record MeleeReference(String id, double entityDamage, double blockDamage,
        double powerEntityDamage, double powerBlockDamage,
        double attacksPerMinute, double stamina, double powerStamina,
        double earthMultiplier, double metalMultiplier, double stoneMultiplier,
        double woodMultiplier, double powerAttacksPerMinute) {
    /**
     * Every number must be finite and non-negative, and the base cadence strictly positive, since
     * the per-second rate and the derived power cadence are computed from it.
     */
    public MeleeReference {
        if (id == null || id.isBlank()) throw new IllegalArgumentException("id");
        for (double value : new double[]{entityDamage, blockDamage, powerEntityDamage, powerBlockDamage,
                attacksPerMinute, stamina, powerStamina,
                earthMultiplier, metalMultiplier, stoneMultiplier, woodMultiplier,
                powerAttacksPerMinute}) {
            if (!Double.isFinite(value) || value < 0.0) throw new IllegalArgumentException("value of " + id);
        }
        if (attacksPerMinute <= 0.0) throw new IllegalArgumentException("attacksPerMinute of " + id);
    }

    public MeleeReference(String id, double entityDamage, double blockDamage,
            double powerEntityDamage, double powerBlockDamage,
            double attacksPerMinute, double stamina, double powerStamina,
            double earthMultiplier, double metalMultiplier, double stoneMultiplier,
            double woodMultiplier) {
        this(id, entityDamage, blockDamage, powerEntityDamage, powerBlockDamage,
                attacksPerMinute, stamina, powerStamina, earthMultiplier, metalMultiplier,
                stoneMultiplier, woodMultiplier, 0.0D);
    }

    /// Ohne eigenen Powertakt wird er aus dem Grundtakt und dem uebergebenen Verhaeltnis abgeleitet.
    public double attacksPerMinute(boolean powerAttack, double legacyPowerRatio) {
        if (!powerAttack) return attacksPerMinute;
        // A stored power cadence wins; otherwise 60 attacks per minute with ratio 0.5 gives 30,
        // and a non-positive or non-finite ratio or result throws.
        if (powerAttacksPerMinute > 0.0D) return powerAttacksPerMinute;
        double derived = attacksPerMinute * legacyPowerRatio;
        if (!Double.isFinite(legacyPowerRatio) || legacyPowerRatio <= 0.0D
                || !Double.isFinite(derived) || derived <= 0.0D) {
            throw new IllegalArgumentException("fallback power cadence of " + id);
        }
        return derived;
    }

    public double materialMultiplier(BlockMaterial material) {
        // The switch has no default, so every BlockMaterial constant must belong to a group for
        // this to compile.
        return switch (material) {
            case EARTH -> earthMultiplier;
            case METAL, STEEL, REINFORCED_METAL, MACHINE, DOOR_METAL, VAULT_DOOR,
                    GARAGE_DOOR -> metalMultiplier;
            case STONE, BRICK, MASONRY, CONCRETE,
                    REINFORCED_CONCRETE -> stoneMultiplier;
            case WOOD, REINFORCED_WOOD, DOOR_WOOD, LOOT_CONTAINER -> woodMultiplier;
            // Materials without a weapon-specific multiplier take neutral damage.
            case SOFT, THIN_DECOR, GLASS, ORGANIC, UNKNOWN -> 1.0D;
        };
    }

    /**
     * Base 4 with quality 1.5 against stone at multiplier 2 gives 4 × 1.5 × 2 = 12.
     */
    public double blockDamage(BlockMaterial material, double qualityMultiplier, boolean powerAttack) {
        return (powerAttack ? powerBlockDamage : blockDamage) * qualityMultiplier * materialMultiplier(material);
    }

    public double entityDamage(double qualityMultiplier, boolean powerAttack) {
        // Entity damage is scaled by 0.2: base 10 at quality 1 gives 2.
        return (powerAttack ? powerEntityDamage : entityDamage)
                * 0.2 * qualityMultiplier;
    }

    public double powerEntityMultiplier() {
        // Power-to-normal entity damage ratio; a zero base damage gives 1.0 instead of dividing by
        // zero.
        return entityDamage > 0.0D ? powerEntityDamage / entityDamage : 1.0D;
    }

    public double attacksPerSecond() {
        return attacksPerMinute / 60.0D;
    }
}
