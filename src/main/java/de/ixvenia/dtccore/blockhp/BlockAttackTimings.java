/*
 * Turns a block damage profile, optional item and attacker into an integer-tick SwingProfile.
 * Public overloads fill in defaults and reach the package-private resolve, which combines attacks
 * per minute with a clamped speed multiplier. cadenceTicks gives the gap before a given swing of a
 * combo. Impact and hit-window seconds become ticks. The SwingProfile constructor rejects any
 * layout that breaks its ordering rules.
 */
package de.ixvenia.dtccore.blockhp;

import de.ixvenia.dtccore.combat.MeleeCadenceService;
import de.ixvenia.dtccore.tier.TieredToolSystem;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Integer tick lifecycle for targeted block attacks. */
public final class BlockAttackTimings {

    /**
     * Ticks in one minute (60 * 20), times 1000 to match attacks per minute held in thousandths.
     */
    private static final long TICKS_PER_MINUTE_MILLI = 60L * 20L * 1_000L;

    private BlockAttackTimings() {
    }

    /** Timing of the first standard swing. */
    public static SwingProfile resolve(BlockDamageProfile damage) {
        return resolve(damage, 1, false);
    }

    public static SwingProfile resolve(BlockDamageProfile damage, int index, boolean powerAttack) {
        return resolve(damage, ItemStack.EMPTY, index, powerAttack);
    }

    public static SwingProfile resolve(BlockDamageProfile damage, ItemStack item,
            int index, boolean powerAttack) {
        return resolve(damage, item, 1.0, index, powerAttack);
    }

    public static SwingProfile resolve(BlockDamageProfile damage, ItemStack item,
            LivingEntity attacker, int index, boolean powerAttack) {
        // The cadence and attack-speed multipliers are multiplied before the clamp, so their
        // product is what is limited to 0.25 to 4.0.
        return resolve(damage, item,
                MeleeCadenceService.multiplier(item, attacker)
                        * TieredToolSystem.survivorSkillsAttackSpeedMultiplier(attacker),
                index, powerAttack);
    }

    /** Combines the configured attacks per minute with a clamped speed multiplier. */
    static SwingProfile resolve(BlockDamageProfile damage, ItemStack item,
            double cadenceMultiplier, int index, boolean powerAttack) {
        double apm = TieredToolSystem.attacksPerMinute(damage, item, powerAttack)
                * Math.clamp(cadenceMultiplier, 0.25, 4.0);
        double impactSeconds = powerAttack ? damage.powerImpactTimeSeconds()
                : damage.impactTimeSeconds();
        double windowSeconds = powerAttack ? damage.powerHitWindowEndSeconds()
                : damage.hitWindowEndSeconds();
        int totalTicks = cadenceTicks(apm, index);
        // Example: 0.3 s impact and 0.5 s window end give impactTick 6 and windowEnd 10.
        int impactTick = Math.max(1, secondsToTicks(impactSeconds));
        int windowEnd = Math.max(impactTick, secondsToTicks(windowSeconds));
        // One tick after the window is reserved, so the total becomes at least 11 here; this keeps
        // hitWindowEndTick below totalTicks and totalTicks at least 2.
        int requiredCleanup = windowEnd + 1;
        totalTicks = Math.max(totalTicks, requiredCleanup);
        // Twice the impact tick, at least 6 and at most the total: 12 in the example when the
        // total reaches 12.
        int animationTicks = Math.min(totalTicks, Math.max(6, impactTick * 2));
        return new SwingProfile(totalTicks, animationTicks, impactTick, windowEnd, apm, powerAttack);
    }

    /**
     * Ticks between swing {@code index - 1} and swing {@code index} at the given rate, in
     * exact integer arithmetic so that long runs keep the rate. Index 0 counts as 1.
     */
    public static int cadenceTicks(double attacksPerMinute, int index) {
        // Example at 70 per minute: swing 1 spans floor(1200000 / 70000) = 17 ticks, and swing 7
        // spans 120 - 102 = 18. Cumulative flooring keeps the long-run rate instead of losing the
        // remainder on every swing.
        if (attacksPerMinute <= 0.0 || !Double.isFinite(attacksPerMinute)) {
            throw new IllegalArgumentException("attacksPerMinute");
        }
        long milliApm = Math.max(1L, Math.round(attacksPerMinute * 1_000.0));
        int comboIndex = index == 0 ? 1 : index;
        // Negative indices are read as unsigned values rather than rejected.
        long uintIndex = Integer.toUnsignedLong(comboIndex);
        long numerator = saturatingMultiply(uintIndex, TICKS_PER_MINUTE_MILLI);
        long thisTick = Math.floorDiv(numerator, milliApm);
        long previousTick = Math.floorDiv(
                saturatingMultiply(uintIndex - 1L, TICKS_PER_MINUTE_MILLI), milliApm);
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, thisTick - previousTick));
    }

    private static int secondsToTicks(double seconds) {
        // The small epsilon keeps a product just above a whole number, such as 7.0000000001, at 7
        // rather than 8; the result is at least 1.
        long ceil = (long) Math.ceil(seconds * 20.0 - 1.0e-9);
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, ceil));
    }

    private static long saturatingMultiply(long left, long right) {
        // A zero factor, as for the previous swing of index 1, yields 0; overflow saturates at
        // Long.MAX_VALUE.
        if (left <= 0L || right <= 0L) {
            return 0L;
        }
        return left > Long.MAX_VALUE / right ? Long.MAX_VALUE : left * right;
    }

    public record SwingProfile(int totalTicks, int animationTicks, int impactTick,
            int hitWindowEndTick, double configuredAttacksPerMinute,
            boolean powerAttack) {

        public SwingProfile(int totalTicks, int animationTicks, int impactTick,
                int hitWindowEndTick, double configuredAttacksPerMinute, boolean powerAttack) {
            // Enforces 1 <= impactTick <= hitWindowEndTick < totalTicks, 2 <= animationTicks <=
            // totalTicks and a positive rate.
            if (totalTicks < 2 || animationTicks < 2 || animationTicks > totalTicks
                    || impactTick < 1 || impactTick > totalTicks
                    || hitWindowEndTick < impactTick || hitWindowEndTick >= totalTicks
                    || configuredAttacksPerMinute <= 0.0) {
                throw new IllegalArgumentException("invalid block attack timing");
            }
            this.totalTicks = totalTicks;
            this.animationTicks = animationTicks;
            this.impactTick = impactTick;
            this.hitWindowEndTick = hitWindowEndTick;
            this.configuredAttacksPerMinute = configuredAttacksPerMinute;
            this.powerAttack = powerAttack;
        }

        public double totalSeconds() {
            return totalTicks / 20.0;
        }

        public double impactSeconds() {
            return impactTick / 20.0;
        }

        public int recoveryTicks() {
            return totalTicks - impactTick;
        }

        /**
         * This is the rate after the cadence multiplier, not the raw configured value.
         */
        public double attacksPerMinute() {
            return configuredAttacksPerMinute;
        }
    }
}
