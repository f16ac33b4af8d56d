/*
 * Replaces an animal's death drops with a spawned carcass entity. Drops pass through a config
 * switch, tag and config filters, and a per-chunk carcass limit. They then need a yield entry and
 * a supported visual family. The yield is rolled, the carcass is spawned at the body, and only on
 * a successful spawn is the animal marked captured and its drops cleared and cancelled.
 * onLivingDrops is public and is not registered here.
 */
package de.ixvenia.dtccore.server;

import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.neoforge.event.entity.living.LivingDropsEvent;
import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.config.ServerConfig;
import de.ixvenia.dtccore.data.AnimalYieldDataManager;
import de.ixvenia.dtccore.data.ToolQuality;
import de.ixvenia.dtccore.entity.CarcassEntity;
import de.ixvenia.dtccore.registry.ModAttachments;
import de.ixvenia.dtccore.registry.ModEntities;
import de.ixvenia.dtccore.survival.carcass.CarcassVisualFamily;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

public final class CarcassDeathHandler {
    public static final TagKey<EntityType<?>> EXCLUDED_CARCASS_ENTITIES = TagKey.create(
        Registries.ENTITY_TYPE, DtcCore.id("carcass_excluded"));

    private CarcassDeathHandler() {
    }

    /**
     * Every early return leaves the normal drops untouched.
     */
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!ServerConfig.carcassSystemEnabled()
            || !(event.getEntity() instanceof LivingEntity entity)
            || !(entity.level() instanceof ServerLevel level)) {
            return;
        }
        // Skip animals already captured, excluded by tag, or filtered out by config.
        if (Boolean.TRUE.equals(Bruecke2.anhang_getExistingDataOrNull(entity, ModAttachments.CARCASS_CAPTURED))
            || Bruecke2.entityTypeTags(entity.getType()).anyMatch(EXCLUDED_CARCASS_ENTITIES::equals)
            || !ServerConfig.processBabyAnimals() && entity instanceof AgeableMob baby && baby.isBaby()
            || !ServerConfig.processNamedAnimals() && entity.hasCustomName()
            || !ServerConfig.processTamedAnimals() && entity instanceof TamableAnimal tamed && tamed.isTame()) {
            return;
        }
        // No new carcass once the chunk already holds its configured limit.
        if (chunkLimitReached(level, entity.chunkPosition())) {
            return;
        }
        // Both a yield entry and a supported visual family are required; either missing keeps the
        // normal drops.
        var resolved = AnimalYieldDataManager.find(entity.getType()).orElse(null);
        // Only entity types with a supported carcass visual are converted.
        var visualFamily = CarcassVisualFamily.forEntityType(
            BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
        if (resolved == null || !visualFamily.supported()) {
            return;
        }

        // The animal is marked captured only after the carcass has been spawned.
        var roll = resolved.rollServer(level.getRandom(), ToolQuality.SIMPLE,
            entity instanceof AgeableMob baby && baby.isBaby());
        var carcass = new CarcassEntity(ModEntities.ANIMAL_CARCASS.get(), level);
        // The carcass takes the body's position and yaw, with zero pitch.
        carcass.snapTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), 0.0F);
        carcass.initializeFrom(entity, resolved, roll, level.getGameTime());
        // If spawning fails, nothing is marked and the drops stay in place.
        if (level.addFreshEntity(carcass)) {
            Bruecke2.anhang_setData(entity, ModAttachments.CARCASS_CAPTURED, true);
            event.getDrops().clear();
            event.setCanceled(true);
        }
    }

    /**
     * Counts carcasses that are not removed in the chunk's full-height column; the +1.0 extents
     * include the last block row. With a limit of 3 and three present this returns true. A limit
     * of 0 or less always blocks.
     */
    private static boolean chunkLimitReached(ServerLevel level, ChunkPos chunk) {
        int limit = ServerConfig.maxCarcassesPerChunk();
        var bounds = new AABB(chunk.getMinBlockX(), level.getMinY(), chunk.getMinBlockZ(),
            chunk.getMaxBlockX() + 1.0D, level.getMaxY() + 1.0D, chunk.getMaxBlockZ() + 1.0D);
        return level.getEntitiesOfClass(CarcassEntity.class, bounds, carcass -> !carcass.isRemoved()).size() >= limit;
    }
}
