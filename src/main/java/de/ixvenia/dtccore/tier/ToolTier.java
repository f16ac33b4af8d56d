/*
 * Defines the six tool tiers and the fixed multipliers each one carries, plus a chat color and an
 * ARGB color for display. Declaration order matters: TierDistribution indexes values() by weight
 * position and byNumber indexes it by number minus one.
 */
package de.ixvenia.dtccore.tier;

import net.minecraft.ChatFormatting;

public enum ToolTier
{
    /**
     * Columns follow the constructor order: number, entity damage, suitable block, unsuitable
     * block, cadence, durability, exhaustion, repair cost. Every column but exhaustion rises with
     * tier, while exhaustion falls from 1.10 to 0.88.
     */
    TIER_1(1, 1.0D, 1.0D, 1.0D, 0.92D, 1.0D, 1.10D, 0.70D),
    TIER_2(2, 1.1D, 1.14D, 1.08D, 0.96D, 1.2D, 1.05D, 0.85D),
    TIER_3(3, 1.2D, 1.28D, 1.16D, 1.0D, 1.4D, 1.0D, 1.0D),
    TIER_4(4, 1.3D, 1.42D, 1.24D, 1.04D, 1.65D, 0.96D, 1.2D),
    TIER_5(5, 1.4D, 1.58D, 1.32D, 1.08D, 1.9D, 0.92D, 1.45D),
    TIER_6(6, 1.5D, 1.74D, 1.40D, 1.12D, 2.2D, 0.88D, 1.75D);

    private final int number;
    private final double entityDamageMultiplier;
    private final double suitableBlockMultiplier;
    private final double unsuitableBlockMultiplier;
    private final double cadenceMultiplier;
    private final double durabilityMultiplier;
    private final double exhaustionMultiplier;
    private final double repairCostMultiplier;

    ToolTier(
        int number,
        double entityDamageMultiplier,
        double suitableBlockMultiplier,
        double unsuitableBlockMultiplier,
        double cadenceMultiplier,
        double durabilityMultiplier,
        double exhaustionMultiplier,
        double repairCostMultiplier
    )
    {
        this.number = number;
        this.entityDamageMultiplier = entityDamageMultiplier;
        this.suitableBlockMultiplier = suitableBlockMultiplier;
        this.unsuitableBlockMultiplier = unsuitableBlockMultiplier;
        this.cadenceMultiplier = cadenceMultiplier;
        this.durabilityMultiplier = durabilityMultiplier;
        this.exhaustionMultiplier = exhaustionMultiplier;
        this.repairCostMultiplier = repairCostMultiplier;
    }

    public int number()
    {
        return number;
    }

    /**
     * Returns the same value as entityDamageMultiplier; both accessors read one field.
     */
    public double damageMultiplier()
    {
        return entityDamageMultiplier;
    }

    public double entityDamageMultiplier()
    {
        return entityDamageMultiplier;
    }

    public double suitableBlockMultiplier()
    {
        return suitableBlockMultiplier;
    }

    public double unsuitableBlockMultiplier()
    {
        return unsuitableBlockMultiplier;
    }

    public double cadenceMultiplier()
    {
        return cadenceMultiplier;
    }

    public double durabilityMultiplier()
    {
        return durabilityMultiplier;
    }

    public double exhaustionMultiplier()
    {
        return exhaustionMultiplier;
    }

    public double repairCostMultiplier()
    {
        return repairCostMultiplier;
    }

    public ChatFormatting chatColor()
    {
        return switch (this)
        {
            case TIER_1 -> ChatFormatting.GRAY;
            case TIER_2 -> ChatFormatting.GOLD;
            case TIER_3 -> ChatFormatting.YELLOW;
            case TIER_4 -> ChatFormatting.GREEN;
            case TIER_5 -> ChatFormatting.BLUE;
            case TIER_6 -> ChatFormatting.LIGHT_PURPLE;
        };
    }

    public int argbColor()
    {
        return switch (this)
        {
            // The top byte FF makes each color fully opaque.
            case TIER_1 -> 0xFF9B9B9B;
            case TIER_2 -> 0xFFFF8C1A;
            case TIER_3 -> 0xFFFFD83D;
            case TIER_4 -> 0xFF43C95B;
            case TIER_5 -> 0xFF3689FF;
            case TIER_6 -> 0xFFB45CFF;
        };
    }

    public static ToolTier byNumber(int number)
    {
        // Clamps out-of-range numbers instead of throwing: 0 or below gives TIER_1, 9 gives
        // TIER_6, and 4 maps to index 3, TIER_4.
        return values()[Math.max(1, Math.min(6, number)) - 1];
    }
}
