package de.ixvenia.dtccore.api;

import java.util.Locale;

/**
 * Connector status for one structure instance.
 */
public enum DtcStructureConnectorStatus {
    /** Required target awaiting a road or trail connection. */
    DTC_REQUIRED_TARGET,
    /** Optional target accepted for pre-planning. */
    CONFIRMED_PREPLAN,
    /** Connected by road. */
    CONNECTED_ROAD,
    /** Connected by trail. */
    CONNECTED_TRAIL,
    /** Excluded by policy. */
    EXCLUDED_BY_POLICY,
    /** Placed too late to be supported. */
    UNSUPPORTED_LATE_PLACEMENT,
    /** No confirmed entrance exists. */
    UNSUPPORTED_NO_ENTRANCE,
    /** Routing rejected by route constraints. */
    REJECTED_ROUTE_CONSTRAINTS,
    /** Adapter fingerprint is stale. */
    STALE_ADAPTER_FINGERPRINT;

    /**
     * Returns whether this status already represents a formal route.
     *
     * @return {@code true} for {@link #CONNECTED_ROAD} or {@link #CONNECTED_TRAIL}
     */
    public boolean connected() {
        // Only these two statuses count as connected. DTC_REQUIRED_TARGET and CONFIRMED_PREPLAN do
        // not.
        return this == CONNECTED_ROAD || this == CONNECTED_TRAIL;
    }

    /**
     * Returns the stable lowercase serialized name.
     *
     * @return lowercase of {@link Enum#name()}
     */
    public String serializedName() {
        // Locale.ROOT keeps the name independent of the default locale, so it round-trips through
        // parse.
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Parses a trimmed, case-insensitive status name.
     *
     * @param value serialized status name
     * @return parsed status
     * @throws IllegalArgumentException when {@code value} is null, blank, or unknown
     */
    public static DtcStructureConnectorStatus parse(String value) {
        if (value == null) {
            throw new IllegalArgumentException("connector status must not be null");
        }
        try {
            // " Connected_Road " parses to CONNECTED_ROAD. A blank value trims to "", which
            // valueOf rejects.
            return DtcStructureConnectorStatus.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            // The message carries the original untrimmed input.
            throw new IllegalArgumentException("unknown connector status: " + value, exception);
        }
    }

    /**
     * Returns whether planning may transition from this status to {@code next}.
     * <p>
     * Only {@link #DTC_REQUIRED_TARGET} and {@link #CONFIRMED_PREPLAN} have outgoing transitions.
     *
     * @param next proposed next status
     * @return {@code true} only for an allowed directed transition
     */
    public boolean canTransitionTo(DtcStructureConnectorStatus next) {
        // A null next status is reported as a refused transition, not an error.
        if (next == null) {
            return false;
        }
        // No status may transition to itself, and every status other than these two is terminal.
        return switch (this) {
            case DTC_REQUIRED_TARGET -> next == CONNECTED_ROAD || next == CONNECTED_TRAIL;
            case CONFIRMED_PREPLAN -> next == CONNECTED_ROAD || next == CONNECTED_TRAIL
                    || next == EXCLUDED_BY_POLICY || next == REJECTED_ROUTE_CONSTRAINTS;
            default -> false;
        };
    }
}
