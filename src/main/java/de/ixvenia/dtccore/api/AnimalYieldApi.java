/*
 * Thin public entry point that passes additional animal yield registrations to
 * AnimalYieldDataManager and exposes the extra definitions it holds.
 */
package de.ixvenia.dtccore.api;

import de.ixvenia.dtccore.data.AnimalYieldDataManager;
import de.ixvenia.dtccore.data.AnimalYieldDefinition;
import de.ixvenia.dtccore.data.ResolvedAnimalYieldDefinition;

import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;

public final class AnimalYieldApi {
    private AnimalYieldApi() {
    }

    /**
     * Returns whatever AnimalYieldDataManager.registerAdditional reports for this id and entity
     * type.
     */
    public static boolean registerAdditional(Identifier id, EntityType<?> entityType, AnimalYieldDefinition definition) {
        return AnimalYieldDataManager.registerAdditional(id, entityType, definition);
    }

    /**
     * Map of additional definitions as AnimalYieldDataManager returns it.
     */
    public static Map<Identifier, ResolvedAnimalYieldDefinition> registeredAdditional() {
        return AnimalYieldDataManager.additionalDefinitions();
    }
}
