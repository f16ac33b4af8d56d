/*
 * Immutable record of one scent emission; its compact constructor rejects non-finite or
 * out-of-world coordinates and non-positive ids, and clamps every other numeric field into range.
 * create builds a source from the current time and a lifetime, taking the type's default priority.
 * strengthAt decays the strength linearly to zero at expiry, scaled by the rain multiplier when
 * outdoors in rain, and scoreAt combines that with type weight, priority and distance to rank
 * sources. chunkX and chunkZ derive chunk coordinates from position.
 */
package de.ixvenia.dtccore.survival.scent;

import java.util.Objects;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** Immutable snapshot of one volatile scent emission. */
public record ScentSource(
        long id,
        ScentType type,
        double x,
        double y,
        double z,
        double baseStrength,
        double currentStrength,
        long createdAt,
        long expiresAt,
        boolean outdoors,
        double rainMultiplier,
        double maxRange,
        int priority,
        @Nullable UUID carrierId
) {
    public static final double MIN_STRENGTH = 0.01D;
    public static final double MAX_STRENGTH = 100.0D;
    public static final double MIN_RANGE = 1.0D;
    public static final double MAX_RANGE = 128.0D;
    public static final long MAX_LIFETIME_TICKS = 168_000L;
    public static final int MAX_PRIORITY = 100;

    private static final double MAX_HORIZONTAL_COORDINATE = 30_000_000.0D;
    private static final double MAX_VERTICAL_COORDINATE = 1_000_000.0D;
    private static final double MIN_RAIN_MULTIPLIER = 0.1D;

    /**
     * Strength, time, range, rain multiplier and priority are clamped rather than rejected, so
     * out-of-range inputs still produce a valid source.
     */
    public ScentSource {
        Objects.requireNonNull(type, "type");
        requireCoordinate(x, MAX_HORIZONTAL_COORDINATE, "x");
        requireCoordinate(y, MAX_VERTICAL_COORDINATE, "y");
        requireCoordinate(z, MAX_HORIZONTAL_COORDINATE, "z");
        if (id <= 0L) {
            throw new IllegalArgumentException("Scent id must be positive");
        }
        requireFinite(baseStrength, "baseStrength");
        requireFinite(currentStrength, "currentStrength");
        requireFinite(rainMultiplier, "rainMultiplier");
        requireFinite(maxRange, "maxRange");

        baseStrength = clamp(baseStrength, MIN_STRENGTH, MAX_STRENGTH);
        // currentStrength is capped at baseStrength after both are clamped to 0.01 to 100.
        currentStrength = Math.min(baseStrength,
                clamp(currentStrength, MIN_STRENGTH, MAX_STRENGTH));
        // Bounding createdAt keeps createdAt plus the maximum lifetime from overflowing, and
        // forcing expiresAt to at least createdAt + 1 keeps the lifetime divisor in strengthAt
        // above zero.
        createdAt = clamp(createdAt, 0L, Long.MAX_VALUE - MAX_LIFETIME_TICKS);
        long latestExpiry = createdAt + MAX_LIFETIME_TICKS;
        expiresAt = clamp(expiresAt, createdAt + 1L, latestExpiry);
        rainMultiplier = clamp(rainMultiplier, MIN_RAIN_MULTIPLIER, 1.0D);
        maxRange = clamp(maxRange, MIN_RANGE, MAX_RANGE);
        priority = clamp(priority, 0, MAX_PRIORITY);
    }

    public static ScentSource create(
            long id,
            ScentType type,
            double x,
            double y,
            double z,
            double strength,
            long now,
            long lifetimeTicks,
            boolean outdoors,
            double rainMultiplier,
            double maxRange,
            @Nullable UUID carrierId
    ) {
        // Example: now 1000 with lifetime 0 gives a lifetime of 1 and an expiry of 1001; both
        // strengths start at the given value.
        long boundedNow = clamp(now, 0L, Long.MAX_VALUE - MAX_LIFETIME_TICKS);
        long boundedLifetime = clamp(lifetimeTicks, 1L, MAX_LIFETIME_TICKS);
        return new ScentSource(
                id,
                type,
                x,
                y,
                z,
                strength,
                strength,
                boundedNow,
                boundedNow + boundedLifetime,
                outdoors,
                rainMultiplier,
                maxRange,
                type.defaultPriority(),
                carrierId
        );
    }

    public boolean isExpired(long now) {
        return now >= expiresAt;
    }

    public double strengthAt(long now, boolean raining) {
        // A time earlier than creation returns full strength rather than a ratio above one.
        if (now < createdAt) {
            return currentStrength * weatherMultiplier(raining);
        }
        if (isExpired(now)) {
            return 0.0D;
        }
        // Example: created at 0, expiring at 200, queried at 50 gives 150/200 = 0.75; a strength
        // of 10 becomes 7.5, or 3.75 outdoors in rain with a multiplier of 0.5.
        double lifetime = expiresAt - createdAt;
        double remaining = expiresAt - now;
        return currentStrength * (remaining / lifetime)
                * weatherMultiplier(raining);
    }

    public double scoreAt(
            double observerX,
            double observerY,
            double observerZ,
            long now,
            boolean raining,
            double queryRange
    ) {
        // Example: strength 8, CARCASS weight 1.0, priority 75 (factor 1.75), 16 blocks away
        // within an effective range of 64 (factor 0.75) scores 8 × 1.0 × 1.75 × 0.75 = 10.5.
        double effectiveRange = Math.min(maxRange, queryRange);
        double dx = x - observerX;
        double dy = y - observerY;
        double dz = z - observerZ;
        double distanceSquared = dx * dx + dy * dy + dz * dz;
        // Negative infinity marks a source that is out of range or spent, so it scores below every
        // real value.
        if (distanceSquared > effectiveRange * effectiveRange) {
            return Double.NEGATIVE_INFINITY;
        }

        double strength = strengthAt(now, raining);
        if (strength <= 0.0D) {
            return Double.NEGATIVE_INFINITY;
        }
        // The factor has a floor of 0.05, so a source at the edge of range still has a small
        // positive score.
        double distanceFactor = 1.0D
                - Math.sqrt(distanceSquared) / effectiveRange;
        double priorityFactor = 1.0D + priority / 100.0D;
        return strength * type.attractionMultiplier()
                * priorityFactor * Math.max(0.05D, distanceFactor);
    }

    public double distanceSquaredTo(
            double otherX,
            double otherY,
            double otherZ
    ) {
        double dx = x - otherX;
        double dy = y - otherY;
        double dz = z - otherZ;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Floors before dividing so negative positions map correctly: x = -0.5 floors to -1, and
     * floorDiv(-1, 16) gives chunk -1.
     */
    public int chunkX() {
        return Math.floorDiv((int) Math.floor(x), 16);
    }

    public int chunkZ() {
        return Math.floorDiv((int) Math.floor(z), 16);
    }

    private double weatherMultiplier(boolean raining) {
        return outdoors && raining ? rainMultiplier : 1.0D;
    }

    private static void requireCoordinate(
            double value,
            double absoluteLimit,
            String name
    ) {
        requireFinite(value, name);
        if (Math.abs(value) > absoluteLimit) {
            throw new IllegalArgumentException(
                    name + " is outside the supported world bounds"
            );
        }
    }

    private static void requireFinite(double value, String name) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite");
        }
    }

    private static double clamp(
            double value,
            double minimum,
            double maximum
    ) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static long clamp(long value, long minimum, long maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
