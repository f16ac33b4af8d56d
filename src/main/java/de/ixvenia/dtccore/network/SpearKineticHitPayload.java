/*
 * Network payload carrying a single entity id. Its handler does no work on the receiving thread
 * and only queues SpearCombat.handleKineticHit with the payload and context on the context's work
 * queue.
 */
package de.ixvenia.dtccore.network;

import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.port.SpearCombat;
import de.ixvenia.dtccore.port201.ByteBufCodecs;
import de.ixvenia.dtccore.port201.CustomPacketPayload;
import de.ixvenia.dtccore.port201.IPayloadContext;
import de.ixvenia.dtccore.port201.RegistryFriendlyByteBuf;
import de.ixvenia.dtccore.port201.StreamCodec;

public record SpearKineticHitPayload(int entityId) implements CustomPacketPayload {

    public static final Type<SpearKineticHitPayload> TYPE =
            new Type<>(DtcCore.id("spear_kinetic_hit"));

    /**
     * Composite codec with one field: entityId is written as a VAR_INT and read back through the
     * canonical constructor, so small ids take fewer bytes than a fixed int.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpearKineticHitPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    SpearKineticHitPayload::entityId,
                    SpearKineticHitPayload::new
            );

    public static void handle(SpearKineticHitPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> SpearCombat.handleKineticHit(payload, context));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
