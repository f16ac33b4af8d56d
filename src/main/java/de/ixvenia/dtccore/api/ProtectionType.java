/*
 * Four protections, each tied to a danger zone, a distinct bit and a lowercase name that parse()
 * matches.
 */
package de.ixvenia.dtccore.api;

import java.util.Locale;

public enum ProtectionType {
    SMOKE_FILTER(1 << 0, "smoke_filter", DangerZone.BURNT_FOREST),
    HEAT_PROTECTION(1 << 1, "heat_protection", DangerZone.DESERT),
    COLD_PROTECTION(1 << 2, "cold_protection", DangerZone.SNOW),
    RADIATION_PROTECTION(1 << 3, "radiation_protection", DangerZone.RADIOACTIVE);

    /**
     * The OR of all four bits: 1 | 2 | 4 | 8 = 0xF.
     */
    public static final int ALL_MASK = 0xF;

    private final int bit;
    private final String serializedName;
    private final DangerZone zone;

    ProtectionType(final int bit, final String serializedName, final DangerZone zone) {
        this.bit = bit;
        this.serializedName = serializedName;
        this.zone = zone;
    }

    public int bit() {
        return bit;
    }

    public String serializedName() {
        return serializedName;
    }

    public DangerZone zone() {
        return zone;
    }

    public static ProtectionType parse(final String value) {
        // Input is trimmed and lowercased with Locale.ROOT, so " Heat_Protection " parses as
        // HEAT_PROTECTION. Null becomes empty, matches nothing and throws.
        final var normalizedValue = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        for (final var protection : values()) {
            if (protection.serializedName.equals(normalizedValue)) return protection;
        }
        throw new IllegalArgumentException("unknown protection " + value);
    }
}
