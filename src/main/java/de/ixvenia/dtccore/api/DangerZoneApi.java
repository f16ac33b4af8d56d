/*
 * Holds one process-wide danger-zone provider in static volatile fields. registerProvider swaps it
 * under a lock, and zoneAt reads it without locking and hands each lookup to it.
 */
package de.ixvenia.dtccore.api;

import java.util.Objects;

import net.minecraft.server.level.ServerLevel;

/**
 * Holds the replaceable danger-zone provider. Until one is registered, every
 * position reports the start forest.
 */
public final class DangerZoneApi {

    private static final Provider SAFE_PROVIDER = (level, x, z) -> DangerZone.START_FOREST;

    private static volatile Provider provider = SAFE_PROVIDER;
    private static volatile String providerOwner = "b7_core:safe_default";

    private DangerZoneApi() {
    }

    public static synchronized void registerProvider(String ownerModId, Provider nextProvider) {
        Objects.requireNonNull(ownerModId, "owner");
        Objects.requireNonNull(nextProvider, "provider");

        // The first registration always succeeds because the default is still installed. After
        // that, only the same owner id may replace its own provider.
        if (provider != SAFE_PROVIDER && !providerOwner.equals(ownerModId)) {
            throw new IllegalStateException("danger-zone provider already owned by " + providerOwner);
        }

        providerOwner = ownerModId;
        provider = nextProvider;
    }

    public static DangerZone zoneAt(ServerLevel level, int x, int z) {
        // A provider that returns null makes this throw instead of passing null on.
        return Objects.requireNonNull(provider.zoneAt(Objects.requireNonNull(level, "level"), x, z),
                "danger-zone provider result");
    }

    public static String providerOwner() {
        return providerOwner;
    }

    @FunctionalInterface
    public interface Provider {
        DangerZone zoneAt(ServerLevel level, int x, int z);
    }
}
