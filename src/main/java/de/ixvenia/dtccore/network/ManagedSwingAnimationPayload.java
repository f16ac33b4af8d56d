/*
 * Tells the client to play a swing animation for one entity, carrying the entity id, an animation
 * length in ticks and a sequence number. All three fields travel as VarInts in declaration order,
 * and the record places no limits on their values.
 */
package de.ixvenia.dtccore.network;

import de.ixvenia.dtccore.DtcCore;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ManagedSwingAnimationPayload(int entityId, int animationTicks, int sequence)
        implements CustomPacketPayload {
    public static final Type<ManagedSwingAnimationPayload> TYPE =
            new Type<>(DtcCore.id("managed_swing_animation"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ManagedSwingAnimationPayload> CODEC =
            StreamCodec.ofMember(ManagedSwingAnimationPayload::write, ManagedSwingAnimationPayload::read);

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(entityId);
        buffer.writeVarInt(animationTicks);
        buffer.writeVarInt(sequence);
    }

    private static ManagedSwingAnimationPayload read(RegistryFriendlyByteBuf buffer) {
        // Arguments are read in the order write sent them: entityId, animationTicks, sequence.
        return new ManagedSwingAnimationPayload(buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
