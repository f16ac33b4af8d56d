/*
 * Component-less payload that serves only as a signal. Its unit codec is built on the shared
 * INSTANCE, and its handler queues SpearCombat.handleStab on the context's work queue.
 */
package de.ixvenia.dtccore.network;

import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.port.SpearCombat;
import de.ixvenia.dtccore.port201.CustomPacketPayload;
import de.ixvenia.dtccore.port201.IPayloadContext;
import de.ixvenia.dtccore.port201.RegistryFriendlyByteBuf;
import de.ixvenia.dtccore.port201.StreamCodec;

/**
 * Client -> server request to perform a spear stab; the server resolves the hit.
 */
public record SpearStabPayload() implements CustomPacketPayload {

    /**
     * One shared instance is enough because the record has no components; the unit codec hands
     * back this same object.
     */
    public static final SpearStabPayload INSTANCE = new SpearStabPayload();

    public static final Type<SpearStabPayload> TYPE =
            new Type<>(DtcCore.id("spear_stab"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SpearStabPayload> CODEC =
            StreamCodec.unit(INSTANCE);

    public static void handle(SpearStabPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> SpearCombat.handleStab(payload, context));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
