/*
 * Server-side access to carcass entities. It checks whether an entity type has animal yield data,
 * copies a loaded carcass into an immutable CarcassSnapshot, and removes a carcass by UUID.
 * Lookups go through ServerLevel.getEntity, so only entities currently loaded in that level are
 * found.
 */
package de.ixvenia.dtccore.api;

import de.ixvenia.dtccore.data.AnimalYieldDataManager;
import de.ixvenia.dtccore.entity.CarcassEntity;
import de.ixvenia.dtccore.server.TimedInteractionService;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class CarcassApi {
    private CarcassApi() {}

    public static boolean isSupported(EntityType<?> entityType) {
        // True exactly when AnimalYieldDataManager has an entry for the type.
        return AnimalYieldDataManager.find(entityType).isPresent();
    }

    public static CarcassSnapshot snapshot(CarcassEntity carcass, long gameTime) {
        // The state is computed for the supplied gameTime, while counts and flags are read as they
        // are now. findLoaded passes the level's current game time.
        return new CarcassSnapshot(
                carcass.carcassId(), carcass.originalEntityType(),
                carcass.stateAt(gameTime), carcass.remainingMeat(),
                carcass.remainingHide(), carcass.remainingOffal(),
                carcass.remainingFat(), carcass.remainingBones(),
                carcass.isSkinned(), carcass.isGutted(),
                carcass.isButchered(), carcass.isQuartered(),
                carcass.activeAction());
    }

    public static Optional<CarcassSnapshot> findLoaded(ServerLevel level, UUID entityId) {
        Entity entity = level.getEntity(entityId);
        return entity instanceof CarcassEntity carcass
                ? Optional.of(snapshot(carcass, level.getGameTime()))
                : Optional.empty();
    }

    /** Cancels timed interactions on the loaded carcass and discards it. */
    public static boolean removeControlled(ServerLevel level, UUID entityId) {
        Entity entity = level.getEntity(entityId);
        // A missing entity or a non-carcass entity returns false with nothing changed.
        if (!(entity instanceof CarcassEntity carcass)) return false;
        // Timed interactions are cancelled first, while the carcass has not yet been discarded.
        TimedInteractionService.cancelForCarcass(carcass, true);
        carcass.discard();
        return true;
    }
}
