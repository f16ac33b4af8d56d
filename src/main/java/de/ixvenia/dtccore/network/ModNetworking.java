/*
 * Registers each custom payload of the mod: register attaches registerPayloads to the mod event
 * bus as a RegisterPayloadHandlersEvent listener, and that listener declares every payload through
 * one registrar. Eight payloads are registered as server-to-client with only a type and codec.
 * Five are registered as client-to-server, each with its static handle method alongside the type
 * and codec.
 */
package de.ixvenia.dtccore.network;

import de.calsator.neofab.Bruecke;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class ModNetworking {
    private ModNetworking() {}

    /**
     * Must be called with the mod event bus before RegisterPayloadHandlersEvent is posted, or
     * registerPayloads never runs and none of these payload types gets registered.
     */
    public static void register(IEventBus modBus) {
        Bruecke.addListener(modBus, ModNetworking::registerPayloads, RegisterPayloadHandlersEvent.class);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // All payloads share the registrar created for version string "13". The server-bound
        // entries pass a handler as a third argument, while the client-bound entries pass none in
        // this chain.
        event.registrar("13")
                .playToClient(
                        SkinningStatePayload.TYPE,
                        SkinningStatePayload.CODEC
                )
                .playToClient(
                        TableWorkSoundPayload.TYPE,
                        TableWorkSoundPayload.CODEC
                )
                .playToClient(
                        BlockHpDeltaPayload.TYPE,
                        BlockHpDeltaPayload.CODEC
                )
                .playToClient(
                        ChunkBlockHpPayload.TYPE,
                        ChunkBlockHpPayload.CODEC
                )
                .playToClient(
                        ManagedSwingAnimationPayload.TYPE,
                        ManagedSwingAnimationPayload.CODEC
                )
                .playToClient(
                        ConfirmedItemNoticePayload.TYPE,
                        ConfirmedItemNoticePayload.CODEC
                )
                .playToClient(
                        ConfirmedExperienceNoticePayload.TYPE,
                        ConfirmedExperienceNoticePayload.CODEC
                )
                .playToClient(
                        DangerStatePayload.TYPE,
                        DangerStatePayload.CODEC
                )
                .playToServer(
                        BrawlingLightStartPayload.TYPE,
                        BrawlingLightStartPayload.CODEC,
                        BrawlingLightStartPayload::handle
                )
                .playToServer(
                        BlockSwingStartPayload.TYPE,
                        BlockSwingStartPayload.CODEC,
                        BlockSwingStartPayload::handle
                )
                .playToServer(
                        BlockHitIntentPayload.TYPE,
                        BlockHitIntentPayload.CODEC,
                        BlockHitIntentPayload::handle
                )
                .playToServer(
                        HarvestKeyPayload.TYPE,
                        HarvestKeyPayload.CODEC,
                        HarvestKeyPayload::handle
                )
                .playToServer(
                        GroundPackagePickupPayload.TYPE,
                        GroundPackagePickupPayload.CODEC,
                        GroundPackagePickupPayload::handle
                );
    }
}
