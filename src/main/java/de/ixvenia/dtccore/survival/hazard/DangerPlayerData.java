/*
 * Holds one player's hazard state as an immutable value: a four-bit mask of granted protections
 * plus a countdown in ticks for each of four hazardous zones, every timer bounded to
 * 0..MAX_TIMER_TICKS. The codec reads each missing field as the fresh state (full timers, no
 * protection) and rejects out-of-range values instead of clamping them. The compact constructor
 * enforces the same bounds for values built in code. withRemaining and grant return new instances,
 * so callers must store the result.
 */
package de.ixvenia.dtccore.survival.hazard;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.ixvenia.dtccore.api.DangerZone;
import de.ixvenia.dtccore.api.ProtectionType;

public record DangerPlayerData(
        int schemaVersion,
        int protectionMask,
        int smokeTicks,
        int heatTicks,
        int coldTicks,
        int radiationTicks
) {
    /**
     * This is the only version accepted: both the codec range and the constructor reject any other
     * value.
     */
    public static final int CURRENT_SCHEMA_VERSION = 1;

    /**
     * A full timer. At the game's 20 ticks per second, 3600 ticks is 180 seconds.
     */
    public static final int MAX_TIMER_TICKS = 3_600;

    /**
     * Shared by all four timers. A stored value such as 4000 makes decoding fail rather than being
     * clamped to 3600.
     */
    private static final Codec<Integer> TIMER_CODEC = Codec.intRange(0, MAX_TIMER_TICKS);

    /**
     * The keys are the persisted field names. Each default matches what initial() builds, so an
     * empty map decodes to initial(). The group order must match the record components, because
     * apply feeds them positionally to the canonical constructor.
     */
    public static final MapCodec<DangerPlayerData> CODEC = RecordCodecBuilder.mapCodec((instance) -> instance.group(
            Codec.intRange(CURRENT_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION)
                    .optionalFieldOf("schema_version", CURRENT_SCHEMA_VERSION)
                    .forGetter(DangerPlayerData::schemaVersion),
            Codec.intRange(0, 0b1111)
                    .optionalFieldOf("protection_mask", 0)
                    .forGetter(DangerPlayerData::protectionMask),
            TIMER_CODEC.optionalFieldOf("smoke_ticks", MAX_TIMER_TICKS).forGetter(DangerPlayerData::smokeTicks),
            TIMER_CODEC.optionalFieldOf("heat_ticks", MAX_TIMER_TICKS).forGetter(DangerPlayerData::heatTicks),
            TIMER_CODEC.optionalFieldOf("cold_ticks", MAX_TIMER_TICKS).forGetter(DangerPlayerData::coldTicks),
            TIMER_CODEC.optionalFieldOf("radiation_ticks", MAX_TIMER_TICKS)
                    .forGetter(DangerPlayerData::radiationTicks)
    ).apply(instance, DangerPlayerData::new));

    /**
     * Runs on every construction path, decoding included, and throws IllegalArgumentException
     * naming the bad field.
     */
    public DangerPlayerData {
        if (schemaVersion != CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("schemaVersion");
        }
        // Only the low four bits may be set, one per protection. For example 0b10000 (16) is
        // rejected.
        if ((protectionMask & ~0b1111) != 0) {
            throw new IllegalArgumentException("protectionMask");
        }
        checkTimer(smokeTicks);
        checkTimer(heatTicks);
        checkTimer(coldTicks);
        checkTimer(radiationTicks);
    }

    public static DangerPlayerData initial() {
        return new DangerPlayerData(CURRENT_SCHEMA_VERSION, 0, MAX_TIMER_TICKS,
                MAX_TIMER_TICKS, MAX_TIMER_TICKS, MAX_TIMER_TICKS);
    }

    /**
     * True when the type's bit is set in the mask.
     */
    public boolean hasProtection(ProtectionType type) {
        return (protectionMask & type.bit()) != 0;
    }

    /**
     * START_FOREST has no timer of its own and always reports a full one. Each other zone maps to
     * its own field.
     */
    public int remaining(DangerZone zone) {
        return switch (zone) {
            case START_FOREST -> MAX_TIMER_TICKS;
            case BURNT_FOREST -> smokeTicks;
            case DESERT -> heatTicks;
            case SNOW -> coldTicks;
            case RADIOACTIVE -> radiationTicks;
        };
    }

    /**
     * Clamps first, so -15 stores 0 and 4000 stores 3600, and the constructor check can never fail
     * here. START_FOREST returns this unchanged.
     */
    public DangerPlayerData withRemaining(DangerZone zone, int ticks) {
        int bounded = Math.clamp(ticks, 0, MAX_TIMER_TICKS);
        return switch (zone) {
            case START_FOREST -> this;
            case BURNT_FOREST -> new DangerPlayerData(
                    schemaVersion, protectionMask, bounded, heatTicks, coldTicks, radiationTicks);
            case DESERT -> new DangerPlayerData(
                    schemaVersion, protectionMask, smokeTicks, bounded, coldTicks, radiationTicks);
            case SNOW -> new DangerPlayerData(
                    schemaVersion, protectionMask, smokeTicks, heatTicks, bounded, radiationTicks);
            case RADIOACTIVE -> new DangerPlayerData(
                    schemaVersion, protectionMask, smokeTicks, heatTicks, coldTicks, bounded);
        };
    }

    /**
     * Sets the type's bit and refills only the matching timer to full. Granting a protection
     * already held still refills its timer.
     */
    public DangerPlayerData grant(ProtectionType type) {
        return new DangerPlayerData(
                schemaVersion,
                protectionMask | type.bit(),
                type == ProtectionType.SMOKE_FILTER ? MAX_TIMER_TICKS : smokeTicks,
                type == ProtectionType.HEAT_PROTECTION ? MAX_TIMER_TICKS : heatTicks,
                type == ProtectionType.COLD_PROTECTION ? MAX_TIMER_TICKS : coldTicks,
                type == ProtectionType.RADIATION_PROTECTION ? MAX_TIMER_TICKS : radiationTicks
        );
    }

    private static void checkTimer(int ticks) {
        if (ticks < 0 || ticks > MAX_TIMER_TICKS) {
            throw new IllegalArgumentException("timer");
        }
    }
}
