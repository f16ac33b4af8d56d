/*
 * Holds one supplier of a trail radar view, claimed by an identity string. The view records check
 * themselves on construction, so any view a supplier builds meets the limits below. view() returns
 * the supplier's result directly.
 */
package de.ixvenia.dtccore.api;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

public final class TrailRadarApi {
    public static final int MAX_MARKERS = 16;

    /**
     * Only accessed in the synchronized registerProvider, so it needs no volatile. provider is
     * read without locks by view().
     */
    private static String owner = "";
    private static volatile Supplier<View> provider = () -> View.EMPTY;

    private TrailRadarApi() {
    }

    public static synchronized void registerProvider(
        final String identity, final Supplier<View> next
    ) {
        if (identity == null || identity.isBlank() || next == null) {
            throw new IllegalArgumentException("invalid trail provider");
        }
        if (!owner.isEmpty() && !owner.equals(identity)) {
            throw new IllegalStateException("trail provider already registered");
        }
        owner = identity;
        provider = next;
    }

    public static View view() { return provider.get(); }

    public enum Phase { HIDDEN, SEARCHING, TRACKING, NONE }

    public record Marker(
        UUID id, String species, double x, double y, double z
    ) {
        public Marker {
            Objects.requireNonNull(id);
            // Species must be non-blank and at most 128 chars. Each coordinate must be finite with
            // a magnitude of at most 30,000,000.
            if (species == null || species.isBlank() || species.length() > 128
                || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || Math.abs(x) > 30_000_000 || Math.abs(z) > 30_000_000
                || Math.abs(y) > 30_000_000) {
                throw new IllegalArgumentException("invalid trail marker");
            }
        }
    }

    public record View(
        Phase phase,
        int remainingTicks,
        String dimension,
        List<Marker> markers
    ) {
        /**
         * Passes its own checks: HIDDEN is the one phase allowed a blank dimension, and this view
         * has no markers.
         */
        public static final View EMPTY =
            new View(Phase.HIDDEN, 0, "", List.of());

        public View {
            Objects.requireNonNull(phase);
            Objects.requireNonNull(dimension);
            // Copied into an unmodifiable list before the checks. A null list or element throws
            // NullPointerException.
            markers = List.copyOf(markers);
            // TRACKING must come with at least one marker, and every other phase with none.
            // Remaining ticks must stay within 0 to 400.
            if (remainingTicks < 0 || remainingTicks > 400
                || markers.size() > MAX_MARKERS
                || (phase != Phase.HIDDEN && dimension.isBlank())
                || dimension.length() > 128
                || (phase == Phase.TRACKING) != !markers.isEmpty()) {
                throw new IllegalArgumentException("invalid trail projection");
            }
            // Marker ids must be unique within one view.
            final var ids = new HashSet<UUID>();
            for (final var marker : markers) {
                if (!ids.add(marker.id())) {
                    throw new IllegalArgumentException("duplicate trail marker");
                }
            }
        }
    }
}
