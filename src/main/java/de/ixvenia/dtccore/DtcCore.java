/*
 * Entry point for the b7_core mod, which wires its subsystems once at load. The constructor
 * registers a synced and a client config spec with the container. It then hands the mod event bus
 * to each deferred register and mod-bus setup hook, and adds a lowest-priority drops listener on
 * NeoForge.EVENT_BUS. After that it calls the static register methods of the gameplay services,
 * and client-side setup follows only on the client distribution. id builds identifiers in the
 * mod's namespace for use elsewhere.
 */
package de.ixvenia.dtccore;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.fml.ModContainer;
import de.calsator.neofab.fml.common.Mod;
import de.calsator.neofab.fml.config.ModConfig;
import de.calsator.neofab.fml.loading.FMLEnvironment;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.living.LivingDropsEvent;
import de.ixvenia.dtccore.blockhp.BlockHpService;
import de.ixvenia.dtccore.blockhp.ProjectileBlockDamageService;
import de.ixvenia.dtccore.client.DtcCoreClient;
import de.ixvenia.dtccore.combat.MeleeCadenceService;
import de.ixvenia.dtccore.config.ClientConfig;
import de.ixvenia.dtccore.config.ServerConfig;
import de.ixvenia.dtccore.inventory.BulkStackDefaults;
import de.ixvenia.dtccore.loot.ModLootModifiers;
import de.ixvenia.dtccore.network.ModNetworking;
import de.ixvenia.dtccore.protection.AreaProtectionEvents;
import de.ixvenia.dtccore.registry.ModAttachments;
import de.ixvenia.dtccore.registry.ModBlocks;
import de.ixvenia.dtccore.registry.ModCreativeTabs;
import de.ixvenia.dtccore.registry.ModDataComponents;
import de.ixvenia.dtccore.registry.ModEffects;
import de.ixvenia.dtccore.registry.ModEntities;
import de.ixvenia.dtccore.registry.ModItems;
import de.ixvenia.dtccore.registry.ModSounds;
import de.ixvenia.dtccore.server.BlockRepairService;
import de.ixvenia.dtccore.server.BrawlingCombatService;
import de.ixvenia.dtccore.server.BrawlingLightWindupService;
import de.ixvenia.dtccore.server.CarcassDeathHandler;
import de.ixvenia.dtccore.server.ConstructionUpgrade;
import de.ixvenia.dtccore.server.DtcCoreCommands;
import de.ixvenia.dtccore.server.RangedTierDamageService;
import de.ixvenia.dtccore.server.TimedInteractionService;
import de.ixvenia.dtccore.survival.hazard.HazardService;
import de.ixvenia.dtccore.survival.hygiene.BloodyHandsService;
import de.ixvenia.dtccore.survival.perception.NoisePublisher;
import de.ixvenia.dtccore.survival.perception.ZombiePerceptionService;
import de.ixvenia.dtccore.test.DtcCoreGameTests;
import de.ixvenia.dtccore.tier.TieredToolSystem;

import net.minecraft.resources.Identifier;

@Mod("b7_core")
public final class DtcCore {

    public static final String MOD_ID = "b7_core";

    /**
     * The mod loader calls this with the mod bus and this mod's container. The registers must be
     * attached here, before registry events fire, or their entries are missed.
     */
    public DtcCore(IEventBus modEventBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.SYNCED, ServerConfig.SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
        ConstructionUpgrade.register(modEventBus);
        // Each DeferredRegister only collects entries until it is attached to the bus. Without its
        // register call, none of its entries reach the game registries.
        ModBlocks.BLOCKS.register(modEventBus);
        ModItems.ITEMS.register(modEventBus);
        BulkStackDefaults.register(modEventBus);
        ModDataComponents.DATA_COMPONENTS.register(modEventBus);
        ModCreativeTabs.CREATIVE_TABS.register(modEventBus);
        ModEntities.ENTITY_TYPES.register(modEventBus);
        ModAttachments.ATTACHMENT_TYPES.register(modEventBus);
        ModEffects.MOB_EFFECTS.register(modEventBus);
        ModSounds.SOUND_EVENTS.register(modEventBus);
        ModLootModifiers.SERIALIZERS.register(modEventBus);
        ModNetworking.register(modEventBus);
        DtcCoreGameTests.register(modEventBus);
        // Lowest priority: runs after the other drop listeners.
        Bruecke.addListener(NeoForge.EVENT_BUS, EventPriority.LOWEST, CarcassDeathHandler::onLivingDrops, LivingDropsEvent.class);
        // These calls receive no bus, so what each service subscribes to, and on which bus, is
        // decided inside that service.
        BloodyHandsService.register();
        NoisePublisher.register();
        ZombiePerceptionService.register();
        DtcCoreCommands.register();
        BrawlingCombatService.register();
        BrawlingLightWindupService.register();
        RangedTierDamageService.register();
        TimedInteractionService.register();
        BlockRepairService.register();
        AreaProtectionEvents.register();
        BlockHpService.register();
        ProjectileBlockDamageService.register();
        TieredToolSystem.register();
        MeleeCadenceService.register();
        HazardService.register();

        // On a dedicated server this check is false, so DtcCoreClient is never touched there. On a
        // physical client it is true, including single-player with its integrated server.
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            DtcCoreClient.register(modEventBus);
        }
    }

    /**
     * Prefixes path with MOD_ID, so id("dollars") gives b7_core:dollars. The path must satisfy
     * Identifier's path rules.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
