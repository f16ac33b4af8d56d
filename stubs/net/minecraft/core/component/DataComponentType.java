// Stand-in for the game's DataComponentType: plain, only what b7_core calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** A kind of data component; the codec (saving) and stream codec (network) are optional. */
public final class DataComponentType<T> {
    private final Codec<T> codec;
    private final StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

    private DataComponentType(Codec<T> codec, StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
        this.codec = codec;
        this.streamCodec = streamCodec;
    }

    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    /** Null when the component is not saved. */
    public Codec<T> codec() {
        return codec;
    }

    /** Null when the component is not synced. */
    public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() {
        return streamCodec;
    }

    @Override
    public String toString() {
        return "DataComponentType[" + BuiltInRegistries.registry(Registries.DATA_COMPONENT_TYPE).getKey(this) + "]";
    }

    public static class Builder<T> {
        private Codec<T> codec;
        private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        /**
         * Both codecs are kept exactly as given, nulls included. The game's build() is different:
         * it derives a network codec from the saving codec when none is set, and it throws when
         * both are missing.
         */
        public DataComponentType<T> build() {
            return new DataComponentType<>(codec, streamCodec);
        }
    }
}
