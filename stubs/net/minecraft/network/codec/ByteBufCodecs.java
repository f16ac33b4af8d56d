// Stand-in for the game's ByteBufCodecs: plain, only what b7_core calls.
package net.minecraft.network.codec;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Both codecs take a FriendlyByteBuf here, while the game's BOOL and VAR_INT accept any ByteBuf.
 */
public class ByteBufCodecs {
    public static final StreamCodec<FriendlyByteBuf, Boolean> BOOL = new StreamCodec<>() {
        public Boolean decode(FriendlyByteBuf buffer) {
            return buffer.readBoolean();
        }

        public void encode(FriendlyByteBuf buffer, Boolean value) {
            buffer.writeBoolean(value);
        }
    };

    public static final StreamCodec<FriendlyByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        public Integer decode(FriendlyByteBuf buffer) {
            return buffer.readVarInt();
        }

        public void encode(FriendlyByteBuf buffer, Integer value) {
            buffer.writeVarInt(value);
        }
    };
}
