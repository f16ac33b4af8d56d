/*
 * Holds one weapon class's block-damage tuning and turns it into per-hit block damage, attack
 * pacing and exhaustion. The compact constructor rejects out-of-range values, so any profile that
 * exists meets its ranges. damage() picks a material multiplier, then hands off to a melee
 * reference from MeleeReferences when one matches the tool; otherwise it multiplies base damage by
 * material, quality, tool tier, range falloff and power-attack factors, capped at
 * maxAssemblyDamage.
 */
package de.ixvenia.dtccore.blockhp;

import de.ixvenia.dtccore.tier.TieredToolSystem;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public record BlockDamageProfile(
        String id,
        String weaponClass,
        double baseBlockDamage,
        double attacksPerMinute,
        double impactTimeSeconds,
        double hitWindowEndSeconds,
        double powerAttacksPerMinute,
        double powerImpactTimeSeconds,
        double powerHitWindowEndSeconds,
        double exhaustionCost,
        double powerExhaustionMultiplier,
        double softMultiplier,
        double woodMultiplier,
        double glassMultiplier,
        double earthMultiplier,
        double organicMultiplier,
        double stoneMultiplier,
        double masonryMultiplier,
        double concreteMultiplier,
        double metalMultiplier,
        double reinforcedMetalMultiplier,
        double armorPenetration,
        double projectilePenetration,
        double effectiveRange,
        double falloffPerBlock,
        double qualityMultiplier,
        double powerAttackMultiplier,
        int durabilityCost,
        String ammoProfile,
        String explosionProfile,
        double maxAssemblyDamage
) {
    /**
     * Fails with IllegalArgumentException on the first broken rule: blank ids, impact time after
     * hit-window end, penetration above 1.0, negative durability cost, or null profile strings.
     */
    public BlockDamageProfile {
        // Negated comparisons so that NaN values are rejected as well
        if (id == null || id.isBlank() || weaponClass == null || weaponClass.isBlank()
                || !(baseBlockDamage >= 0.0)
                || !(attacksPerMinute > 0.0)
                || !(powerAttacksPerMinute > 0.0)
                || impactTimeSeconds > hitWindowEndSeconds
                || powerImpactTimeSeconds > powerHitWindowEndSeconds
                || !finiteNonNegative(impactTimeSeconds, hitWindowEndSeconds, powerImpactTimeSeconds, powerHitWindowEndSeconds,
                exhaustionCost, powerExhaustionMultiplier, softMultiplier, woodMultiplier,
                glassMultiplier, earthMultiplier, organicMultiplier, stoneMultiplier, masonryMultiplier,
                concreteMultiplier, metalMultiplier, reinforcedMetalMultiplier, armorPenetration,
                projectilePenetration, effectiveRange, falloffPerBlock, qualityMultiplier, powerAttackMultiplier,
                maxAssemblyDamage)
                || armorPenetration > 1.0
                || projectilePenetration > 1.0
                || durabilityCost < 0
                || ammoProfile == null
                || explosionProfile == null) {
            throw new IllegalArgumentException("invalid block damage profile");
        }
    }

    public double damage(BlockMaterial material, BlockState block, ItemStack tool, double distance, boolean powerAttack) {
        // A switch expression over the enum has no default, so adding a BlockMaterial constant
        // will not compile until it is mapped here; a null material throws NullPointerException.
        // UNKNOWN takes the smaller of the wood and stone multipliers.
        double materialMultiplier = switch (material) {
            case UNKNOWN -> Math.min(woodMultiplier, stoneMultiplier);
            case THIN_DECOR, SOFT -> softMultiplier;
            case WOOD, REINFORCED_WOOD, DOOR_WOOD, LOOT_CONTAINER -> woodMultiplier;
            case GLASS -> glassMultiplier;
            case EARTH -> earthMultiplier;
            case ORGANIC -> organicMultiplier;
            case STONE -> stoneMultiplier;
            case BRICK, MASONRY -> masonryMultiplier;
            case CONCRETE, REINFORCED_CONCRETE -> concreteMultiplier;
            case METAL, DOOR_METAL, MACHINE, GARAGE_DOOR -> metalMultiplier;
            case STEEL, VAULT_DOOR, REINFORCED_METAL -> reinforcedMetalMultiplier;
        };
        // NaN from blockDamageMultiplier is treated as no leveled multiplier: the reference path
        // then gets 1.0 and the formula path falls back to destroy speed.
        double leveledTool = TieredToolSystem.blockDamageMultiplier(tool, material);
        MeleeReference reference = MeleeReferences.forSwing(this, tool).orElse(null);
        // A matching reference decides the damage alone, so falloff, quality and the
        // maxAssemblyDamage cap below do not apply to it.
        if (reference != null) {
            return reference.blockDamage(material, Double.isNaN(leveledTool) ? 1.0 : leveledTool, powerAttack);
        }
        double tierMultiplier;
        if (Double.isNaN(leveledTool)) {
            // Destroy speed is floored at 1.0, so a non-empty tool scores at least 1.0. Speed 4
            // gives 0.75 + 2 * 0.25 = 1.25, and speed 16 gives 1.75, clamped to 1.65.
            double speed = tool.isEmpty() ? 1.0 : Math.max(1.0, tool.getDestroySpeed(block));
            tierMultiplier = tool.isEmpty() ? 1.0 : clamp(0.75 + Math.sqrt(speed) * 0.25, 0.75, 1.65);
        } else {
            tierMultiplier = leveledTool * TieredToolSystem.materialClassMultiplier(tool);
        }
        // Beyond effectiveRange damage drops linearly but never below 10%. With range 10 and
        // falloff 0.05, distance 20 gives 0.5, and distance 40 gives -0.5, raised to 0.1.
        double falloff = distance <= effectiveRange || falloffPerBlock == 0.0 ? 1.0
                : Math.max(0.1, 1.0 - (distance - effectiveRange) * falloffPerBlock);
        double raw = baseBlockDamage
                * materialMultiplier
                * qualityMultiplier
                * tierMultiplier
                * falloff
                * (powerAttack ? powerAttackMultiplier : 1.0);
        return Math.min(maxAssemblyDamage, raw);
    }

    /**
     * There are 1200 ticks in a minute at 20 ticks per second. 60 attacks per minute gives 20
     * ticks; 1500 gives 0.8, floored to 0 and raised to 1.
     */
    public int minimumTicksBetweenAttacks() {
        return Math.max(1, (int) Math.floor(1200.0 / attacksPerMinute));
    }

    public double attacksPerSecond() {
        return attacksPerMinute / 60.0;
    }

    public double attackExhaustion(boolean powerAttack) {
        return exhaustionCost * (powerAttack ? powerExhaustionMultiplier : 1.0);
    }

    /**
     * Melee means neither ammo nor explosion, both spelled exactly none.
     */
    public boolean melee() {
        return "none".equals(ammoProfile) && "none".equals(explosionProfile);
    }

    public boolean shotgun() {
        return "shotgun".equals(ammoProfile);
    }

    /**
     * Double.isFinite rejects NaN and both infinities before the sign check.
     */
    private static boolean finiteNonNegative(double... values) {
        for (double value : values) {
            if (!Double.isFinite(value) || value < 0.0) return false;
        }
        return true;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
