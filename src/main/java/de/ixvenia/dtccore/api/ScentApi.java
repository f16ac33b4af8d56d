/*
 * Checks arguments and forwards scent operations to the per-level ScentRegistry. Adding, querying
 * and metrics go through ScentRegistry.forLevel. Removal, lookup and feeding use
 * ScentRegistry.find and treat a null registry as nothing to act on. Sources are identified by the
 * ScentHandle returned from add and passed back to the other calls. addAttached records an
 * entity's UUID as carrierId, so removeCarrier can later act on sources by that UUID.
 */
package de.ixvenia.dtccore.api;

import de.ixvenia.dtccore.survival.scent.ScentRegistry;
import de.ixvenia.dtccore.survival.scent.ScentType;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class ScentApi {
    private ScentApi() {
    }

    public static Optional<ScentHandle> add(
        final ServerLevel level,
        final ScentType type,
        final Vec3 position,
        final double strength,
        final double maxRange,
        final long lifetimeTicks,
        final boolean outdoors
    ) {
        // Convenience overload with no carrier and no feed callback.
        return add(
            level,
            type,
            position,
            strength,
            maxRange,
            lifetimeTicks,
            outdoors,
            null,
            null
        );
    }

    public static Optional<ScentHandle> add(
        final ServerLevel level,
        final ScentType type,
        final Vec3 position,
        final double strength,
        final double maxRange,
        final long lifetimeTicks,
        final boolean outdoors,
        final @Nullable UUID carrierId,
        final @Nullable ScentFeedCallback feedCallback
    ) {
        // Only the references are checked here. Strength, range and lifetime reach the registry
        // unchanged.
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(position, "position");
        return ScentRegistry.forLevel(level).add(
            type,
            position,
            strength,
            maxRange,
            lifetimeTicks,
            outdoors,
            carrierId,
            feedCallback
        );
    }

    public static Optional<ScentHandle> addAttached(
        final ServerLevel level,
        final Entity carrier,
        final ScentType type,
        final double strength,
        final double maxRange,
        final long lifetimeTicks,
        final boolean outdoors
    ) {
        Objects.requireNonNull(carrier, "carrier");
        // A carrier in another level, or one already removed, yields an empty result without
        // touching the registry.
        if (carrier.level() != level || carrier.isRemoved()) return Optional.empty();
        // The source starts at the carrier's current position and records its UUID as carrierId,
        // with no feed callback.
        return add(
            level,
            type,
            carrier.position(),
            strength,
            maxRange,
            lifetimeTicks,
            outdoors,
            carrier.getUUID(),
            null
        );
    }

    public static boolean remove(
        final ServerLevel level,
        final ScentHandle handle
    ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(handle, "handle");
        final var registry = ScentRegistry.find(level);
        // A level without a registry has nothing to remove, so the answer is false.
        return registry != null && registry.remove(handle);
    }

    public static int removeCarrier(
        final ServerLevel level,
        final UUID carrierId
    ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(carrierId, "carrierId");
        final var registry = ScentRegistry.find(level);
        // Returns the registry's count, or 0 when the level has no registry.
        return registry == null
            ? 0
            : registry.removeCarrier(carrierId);
    }

    public static Optional<ScentReading> query(
        final ServerLevel level,
        final Vec3 position,
        final double maxRange
    ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(position, "position");
        // Searches around a position rather than by handle. maxRange is handed to the registry
        // unchecked.
        return ScentRegistry.forLevel(level).query(position, maxRange);
    }

    public static Optional<ScentReading> lookup(
        final ServerLevel level,
        final ScentHandle handle
    ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(handle, "handle");
        final var registry = ScentRegistry.find(level);
        // Empty both when the level has no registry and whenever the registry's own lookup is
        // empty.
        return registry == null ? Optional.empty() : registry.lookup(handle);
    }

    public static Optional<ScentFeedCallback.Result> feed(
        final ServerLevel level,
        final ScentHandle handle,
        final Mob consumer
    ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(handle, "handle");
        Objects.requireNonNull(consumer, "consumer");
        final var registry = ScentRegistry.find(level);
        // Empty when there is no registry. Otherwise the registry's result is returned, including
        // an empty one.
        return registry == null ? Optional.empty() : registry.feed(handle, consumer);
    }

    public static ScentMetrics metrics(final ServerLevel level) {
        Objects.requireNonNull(level, "level");
        return ScentRegistry.forLevel(level).metrics();
    }

}
