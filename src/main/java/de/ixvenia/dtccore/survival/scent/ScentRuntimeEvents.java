/*
 * Forwards server events to ScentRegistry: the start of each server tick refills per-tick budgets,
 * chunk unloads and entities leaving a level remove their sources, and level unloads or server
 * stops discard registries. Handlers that act on an existing registry look it up with find, so no
 * event creates a registry.
 */
package de.ixvenia.dtccore.survival.scent;

import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.event.entity.EntityLeaveLevelEvent;
import de.calsator.neofab.neoforge.event.level.ChunkEvent;
import de.calsator.neofab.neoforge.event.level.LevelEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.event.tick.ServerTickEvent;

import net.minecraft.server.level.ServerLevel;

@EventBusSubscriber(modid = "b7_core")
public final class ScentRuntimeEvents {
    private ScentRuntimeEvents() {}

    /**
     * Runs on the Pre phase so the budget is fresh before anything queries scent during that tick.
     */
    @SubscribeEvent
    private static void onServerTick(ServerTickEvent.Pre event) {
        ScentRegistry.beginServerTick(event.getServer());
    }

    @SubscribeEvent
    private static void onChunkUnload(ChunkEvent.Unload event) {
        // Client-side levels are skipped because registries exist only for ServerLevel.
        if (event.getLevel() instanceof ServerLevel level) {
            ScentRegistry registry = ScentRegistry.find(level);
            if (registry != null) {
                registry.unloadChunk(event.getChunk().getPos().x(),
                        event.getChunk().getPos().z());
            }
        }
    }

    /**
     * Uses the entity's UUID as the carrier id, removing any sources that entity published in that
     * level.
     */
    @SubscribeEvent
    private static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            ScentRegistry registry = ScentRegistry.find(level);
            if (registry != null) {
                registry.removeCarrier(event.getEntity().getUUID());
            }
        }
    }

    @SubscribeEvent
    private static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            ScentRegistry.unloadLevel(level);
        }
    }

    @SubscribeEvent
    private static void onServerStopped(ServerStoppedEvent event) {
        ScentRegistry.stopServer(event.getServer());
    }
}
