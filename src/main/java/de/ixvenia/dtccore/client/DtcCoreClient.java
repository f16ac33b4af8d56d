/*
 * Wires the client side of the mod into two event buses. Registration events for renderers, model
 * layers, HUD layers, item decorations, payload handlers and key mappings are attached to the mod
 * bus passed in. Per-tick, input, screen, tooltip and logout events are attached to the game-wide
 * NeoForge.EVENT_BUS. Server payloads are routed into static client state holders, the client tick
 * hook advances them, and the HUD layers read them when drawing. register has to run during client
 * setup, before the registration events it listens for are dispatched.
 */
package de.ixvenia.dtccore.client;

import de.calsator.neofab.Bruecke;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.client.event.ClientPlayerNetworkEvent;
import de.calsator.neofab.neoforge.client.event.ClientTickEvent;
import de.calsator.neofab.neoforge.client.event.EntityRenderersEvent;
import de.calsator.neofab.neoforge.client.event.ExtractBlockOutlineRenderStateEvent;
import de.calsator.neofab.neoforge.client.event.InputEvent;
import de.calsator.neofab.neoforge.client.event.RegisterGuiLayersEvent;
import de.calsator.neofab.neoforge.client.event.RegisterItemDecorationsEvent;
import de.calsator.neofab.neoforge.client.event.RegisterKeyMappingsEvent;
import de.calsator.neofab.neoforge.client.event.RenderGuiLayerEvent;
import de.calsator.neofab.neoforge.client.event.ScreenEvent;
import de.calsator.neofab.neoforge.client.gui.VanillaGuiLayers;
import de.calsator.neofab.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.AddPackFindersEvent;
import de.calsator.neofab.neoforge.event.entity.player.ItemTooltipEvent;
import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.client.compat.RendererRegistrationConcurrencyGuard;
import de.ixvenia.dtccore.network.BlockHpDeltaPayload;
import de.ixvenia.dtccore.network.ChunkBlockHpPayload;
import de.ixvenia.dtccore.network.ConfirmedExperienceNoticePayload;
import de.ixvenia.dtccore.network.ConfirmedItemNoticePayload;
import de.ixvenia.dtccore.network.DangerStatePayload;
import de.ixvenia.dtccore.network.ManagedSwingAnimationPayload;
import de.ixvenia.dtccore.network.SkinningStatePayload;
import de.ixvenia.dtccore.network.TableWorkSoundPayload;
import de.ixvenia.dtccore.registry.ModEntities;
import de.ixvenia.dtccore.registry.ModItems;
import de.ixvenia.dtccore.survival.harvesting.ButcheringTools;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityTypes;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
public final class DtcCoreClient {
	private DtcCoreClient() {}

	public static void register(IEventBus bus) {
		// Called before any listener is attached, so its setup is already in place when the
		// renderer registration events below are dispatched.
		RendererRegistrationConcurrencyGuard.configure();
		Bruecke.addListener(bus, MipmapCompatibilityResources::addPackFinders, AddPackFindersEvent.class);
		Bruecke.addListener(bus, DtcCoreClient::registerRenderers, EntityRenderersEvent.RegisterRenderers.class);
		// RegisterLayerDefinitions gets two listeners, one for the carcass model and one for the
		// first-person hand wrap model.
		Bruecke.addListener(bus, CarcassRenderer::registerLayers, EntityRenderersEvent.RegisterLayerDefinitions.class);
		Bruecke.addListener(bus, HandWrapFirstPersonRenderer::registerLayers, EntityRenderersEvent.RegisterLayerDefinitions.class);
		Bruecke.addListener(bus, DtcCoreClient::registerGui, RegisterGuiLayersEvent.class);
		Bruecke.addListener(bus, TierBarItemDecorator::register, RegisterItemDecorationsEvent.class);
		Bruecke.addListener(bus, DtcCoreClient::registerPayloadHandler, RegisterClientPayloadHandlersEvent.class);
		Bruecke.addListener(bus, HarvestKeyControls::registerKeys, RegisterKeyMappingsEvent.class);
		DoorDamageModelIntegration.register(bus);
		ClientActionPoses.register(bus);
		HandWrapFirstPersonRenderer.register(bus);
		KnuckleHandRenderer.register(bus);
		BareFistFirstPersonRenderer.register();
		BloodRenderHooks.register(bus);
		// From here on, listeners go on the game-wide bus rather than the mod bus passed in,
		// because tick, input and screen events are fired there.
		Bruecke.addListener(NeoForge.EVENT_BUS, DtcCoreClient::onClientTick, ClientTickEvent.Post.class);
		// All logout listeners run, so sounds, notices and hazard state are cleared together when
		// the player leaves.
		Bruecke.addListener(NeoForge.EVENT_BUS, ClientTableWorkSounds::onLogout, ClientPlayerNetworkEvent.LoggingOut.class);
		Bruecke.addListener(NeoForge.EVENT_BUS, ConfirmedItemNoticeHud::onLogout, ClientPlayerNetworkEvent.LoggingOut.class);
		Bruecke.addListener(NeoForge.EVENT_BUS, event -> ClientDangerState.clear(), ClientPlayerNetworkEvent.LoggingOut.class);
		Bruecke.addListener(NeoForge.EVENT_BUS, HarvestKeyControls::onKey, InputEvent.Key.class);
		Bruecke.addListener(NeoForge.EVENT_BUS, HarvestKeyControls::onMouse, InputEvent.MouseButton.Post.class);
		// HIGHEST priority lets the harvest controls see screen key releases and raw mouse presses
		// before listeners at lower priorities.
		Bruecke.addListener(NeoForge.EVENT_BUS, EventPriority.HIGHEST, true, HarvestKeyControls::onScreenKeyReleased, ScreenEvent.KeyReleased.Pre.class);
		Bruecke.addListener(NeoForge.EVENT_BUS, EventPriority.HIGHEST, true, HarvestKeyControls::onMouseReleasePre, InputEvent.MouseButton.Pre.class);
		Bruecke.addListener(NeoForge.EVENT_BUS, CarcassHoldHud::onGuiLayer, RenderGuiLayerEvent.Pre.class);
		Bruecke.addListener(NeoForge.EVENT_BUS, ProtectionInventoryPanel::render, ScreenEvent.Render.Post.class);
		// LOWEST priority runs this after every other outline listener, so its visibility decision
		// is applied last.
		Bruecke.addListener(NeoForge.EVENT_BUS, EventPriority.LOWEST, BlockOutlineVisibility::onExtract, ExtractBlockOutlineRenderStateEvent.class);
		// Both attack controllers listen to the same attack-input event at the same priority, so
		// they run in the order they are added here.
		Bruecke.addListener(NeoForge.EVENT_BUS, ClientBlockAttackController::onAttackInput, InputEvent.InteractionKeyMappingTriggered.class);
		Bruecke.addListener(NeoForge.EVENT_BUS, ClientBrawlingAttackController::onAttackInput, InputEvent.InteractionKeyMappingTriggered.class);
		Bruecke.addListener(NeoForge.EVENT_BUS, DtcCoreClient::onItemTooltip, ItemTooltipEvent.class);
	}

	/**
	 * Appends up to two gray lines. Metal scrap gets a smelting hint, and any stack whose
	 * butchering profile is suitable gets its yield as a percentage. For example, a multiplier of
	 * 1.25 becomes Math.round(125.0) = 125.
	 */
	private static void onItemTooltip(ItemTooltipEvent event) {
		if (event.getItemStack().is(ModItems.METAL_SCRAP.get())) {
			event.getToolTip().add(Component.translatable("tooltip.b7_core.metal_scrap.smelt").withStyle(ChatFormatting.GRAY));
		}
		ButcheringTools.Profile profile = ButcheringTools.forStack(event.getItemStack());
		if (profile.suitable()) {
			event.getToolTip().add(Component.translatable("tooltip.b7_core.butchering_yield", Math.round(profile.yieldMultiplier() * 100.0F)).withStyle(ChatFormatting.GRAY));
		}
	}

	private static void registerRenderers(EntityRenderersEvent.RegisterRenderers renderers) {
		renderers.registerEntityRenderer(ModEntities.ANIMAL_CARCASS.get(), CarcassRenderer::new);
		// Replaces the renderer for every vanilla item entity, so all dropped items draw as the
		// package model instead of their own item.
		renderers.registerEntityRenderer(EntityTypes.ITEM, GroundPackageRenderer::new);
	}

	/**
	 * All five HUD layers sit above the crosshair, stacked in this order.
	 */
	private static void registerGui(RegisterGuiLayersEvent event) {
		event.registerAbove(VanillaGuiLayers.CROSSHAIR, DtcCore.id("skinning_progress"), SquareProgressHud::render);
		event.registerAbove(VanillaGuiLayers.CROSSHAIR, DtcCore.id("block_hp_hud"), BlockHpHud::render);
		event.registerAbove(VanillaGuiLayers.CROSSHAIR, DtcCore.id("ground_package"), GroundPackageHud::render);
		event.registerAbove(VanillaGuiLayers.CROSSHAIR, DtcCore.id("confirmed_item_notice"), ConfirmedItemNoticeHud::render);
		event.registerAbove(VanillaGuiLayers.CROSSHAIR, DtcCore.id("danger_hud"), DangerHud::render);
	}

	/**
	 * Each payload type is sent to one static state holder, and the handler context is ignored.
	 * The block-HP holder takes both per-block deltas and whole-chunk snapshots, and the notice
	 * HUD takes both item and experience notices.
	 */
	private static void registerPayloadHandler(RegisterClientPayloadHandlersEvent event) {
		event.register(SkinningStatePayload.TYPE, (payload, context) -> ClientSkinningState.accept(payload));
		event.register(TableWorkSoundPayload.TYPE, (payload, context) -> ClientTableWorkSounds.accept(payload));
		event.register(BlockHpDeltaPayload.TYPE, (payload, context) -> ClientBlockHpState.accept(payload));
		event.register(ChunkBlockHpPayload.TYPE, (payload, context) -> ClientBlockHpState.accept(payload));
		event.register(ManagedSwingAnimationPayload.TYPE, (payload, context) -> ClientBlockAttackController.acceptRemoteSwing(payload));
		event.register(ConfirmedItemNoticePayload.TYPE, (payload, context) -> ConfirmedItemNoticeHud.accept(payload));
		event.register(ConfirmedExperienceNoticePayload.TYPE, (payload, context) -> ConfirmedItemNoticeHud.accept(payload));
		event.register(DangerStatePayload.TYPE, (payload, context) -> ClientDangerState.accept(payload));
	}

	/**
	 * Runs once per client tick after the game tick. It first drops stale skinning state, then
	 * advances each state holder in a fixed order.
	 */
	private static void onClientTick(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		// Skinning state has no logout listener, so it is cleared here as soon as no local player
		// exists while it is still active.
		if (ClientSkinningState.isActive() && minecraft.player == null) {
			ClientSkinningState.clear();
		}
		ClientBlockHpState.tick();
		ClientTableWorkSounds.tick();
		ConfirmedItemNoticeHud.tick();
		ClientBlockAttackController.tick();
		ClientBrawlingAttackController.tick();
		GroundPackageControls.tick();
		HarvestKeyControls.tick();
	}
}
