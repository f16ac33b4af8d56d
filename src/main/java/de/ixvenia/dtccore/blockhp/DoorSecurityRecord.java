/*
 * Immutable security data for one door: a local position, a barricade maximum HP that must not be
 * negative (zero is allowed), and an optional owner id.
 */
package de.ixvenia.dtccore.blockhp;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** Security data stored for one door. */
public record DoorSecurityRecord(
        int localPosition,
        int barricadeMaxHp,
        @Nullable UUID owner) {

    public DoorSecurityRecord {
        if (barricadeMaxHp < 0) throw new IllegalArgumentException("barricadeMaxHp");
    }
}
