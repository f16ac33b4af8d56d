/*
 * Maps each hazardous zone to the key of its damage type in the damage-type registry. The keys
 * only name entries; the DamageType itself is resolved from the level's registry when damage is
 * applied.
 */
package de.ixvenia.dtccore.survival.hazard;

import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.api.DangerZone;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;

public final class HazardDamageTypes {
    public static final ResourceKey<DamageType> SMOKE =
            key("smoke_hazard");

    public static final ResourceKey<DamageType> HEAT =
            key("heat_hazard");

    public static final ResourceKey<DamageType> COLD =
            key("cold_hazard");

    public static final ResourceKey<DamageType> RADIATION =
            key("radiation_hazard");

    private HazardDamageTypes() {
    }

    /**
     * START_FOREST throws, so callers must pass only zones that deal damage. HazardService calls
     * this only when a step reported damage, which requires a required protection.
     */
    public static ResourceKey<DamageType> forZone(DangerZone zone) {
        return switch (zone) {
            case BURNT_FOREST -> SMOKE;
            case DESERT -> HEAT;
            case SNOW -> COLD;
            case RADIOACTIVE -> RADIATION;
            case START_FOREST -> throw new IllegalArgumentException("safe zone has no damage type");
        };
    }

    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, DtcCore.id(path));
    }
}
