/*
 * Holds one supplier of recovery markers, claimed by an identity string. markers() calls the
 * supplier on every request and returns its list as is.
 */
package de.ixvenia.dtccore.api;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

public final class RecoveryRadarApi {
    /**
     * Only touched inside the synchronized registerProvider, so unlike provider it needs no
     * volatile.
     */
    private static String owner = "";
    private static volatile Supplier<List<Marker>> provider = List::of;

    private RecoveryRadarApi() {
    }

    public static synchronized void registerProvider(
        final String identity,
        final Supplier<List<Marker>> next
    ) {
        if (identity == null || identity.isBlank() || next == null) {
            throw new IllegalArgumentException("invalid recovery provider");
        }
        // The current identity may replace its supplier; any other identity is refused once an
        // owner is set.
        if (!owner.isEmpty() && !owner.equals(identity)) {
            throw new IllegalStateException("recovery provider already registered");
        }
        owner = identity;
        provider = next;
    }

    public static List<Marker> markers() {
        return provider.get();
    }

    public record Marker(
        UUID id,
        String dimension,
        int x,
        int y,
        int z
    ) {
        public Marker {
            Objects.requireNonNull(id);
            if (dimension == null || dimension.isBlank()) {
                throw new IllegalArgumentException("missing dimension");
            }
        }
    }
}
