/*
 * Result of a scent query or lookup. Handle and type must be non-null; coordinates, strength and
 * score are unchecked, and carrierId may be null.
 */
package de.ixvenia.dtccore.api;

import de.ixvenia.dtccore.survival.scent.ScentType;

import java.util.Objects;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

public record ScentReading(
    ScentHandle handle,
    ScentType type,
    double x,
    double y,
    double z,
    double strength,
    double score,
    @Nullable UUID carrierId
) {
    public ScentReading {
        Objects.requireNonNull(handle, "handle");
        Objects.requireNonNull(type, "type");
    }
}
