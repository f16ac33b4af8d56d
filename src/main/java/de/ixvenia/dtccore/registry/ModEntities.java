/*
 * Registers the carcass entity type with its hitbox, tracking and update settings and no loot
 * table. It also adds a registry alias so another identifier resolves to this type.
 */
package de.ixvenia.dtccore.registry;

import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.entity.CarcassEntity;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

public final class ModEntities {
    public static final DeferredRegister.Entities ENTITY_TYPES = DeferredRegister.createEntities("b7_core");

    /**
     * The hitbox is 1.45 wide and 0.85 high; clients track it within 10 chunks and get position
     * updates every 20 ticks. noLootTable means the type has no loot table.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CarcassEntity>> ANIMAL_CARCASS =
        ENTITY_TYPES.registerEntityType(
            "animal_carcass",
            CarcassEntity::new,
            MobCategory.MISC,
            builder -> builder.sized(1.45F, 0.85F).clientTrackingRange(10).updateInterval(20).noLootTable()
        );

    static {
        // The alias makes lookups of the other identifier, for example in saved entity data,
        // resolve to the animal_carcass entry.
        ENTITY_TYPES.addAlias(Identifier.parse("animated_field_dressing:cow_carcass"), DtcCore.id("animal_carcass"));
    }

    private ModEntities() {
    }
}
