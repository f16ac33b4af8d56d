// Stand-in for the loader's AttachmentType: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.attachment;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import de.calsator.neofab.neoforge.common.util.ValueIOSerializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

// A kind of data an entity or chunk can carry: how to make its default value, and whether it
// is saved (codec), synced to clients (stream codec) and copied to the respawned player.
public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    private final MapCodec<T> codec;
    private final Predicate<? super T> shouldSerialize;
    private final boolean valueIO;
    private final boolean copyOnDeath;
    /**
     * Stored but read by nothing here: the stub never sends a value to clients, while the loader
     * syncs the values of a type built with sync.
     */
    private final StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.codec = builder.codec;
        this.shouldSerialize = builder.shouldSerialize;
        this.valueIO = builder.valueIO;
        this.copyOnDeath = builder.copyOnDeath;
        this.syncCodec = builder.syncCodec;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(defaultValue, false);
    }

    // For values that write and read themselves (ValueIOSerializable).
    public static <S extends ValueIOSerializable> Builder<S> serializable(Supplier<S> defaultValue) {
        return new Builder<>(defaultValue, true);
    }

    // A fresh default value, for a holder that has none yet.
    public T createDefault() {
        return defaultValue.get();
    }

    public boolean copyOnDeath() {
        return copyOnDeath;
    }

    // The loader's save of a value: what it writes of itself (by key) or its codec's JSON; null
    // when the type or the value is not saved.
    @SuppressWarnings("unchecked")
    public Object save(T value) {
        // Values go to an in-memory map or a JSON element, not to NBT as in the loader, so what is
        // saved here only round-trips through this stub's load.
        if (valueIO) {
            Map<String, Object> saved = new HashMap<>();
            ((ValueIOSerializable) value).serialize(new Saved(saved));
            return saved;
        }
        return codec == null || !shouldSerialize.test(value) ? null : codec.codec().encodeStart(JsonOps.INSTANCE, value).getOrThrow();
    }

    // The loader's load: a fresh value read back from what save returned.
    @SuppressWarnings("unchecked")
    public T load(Object saved) {
        if (valueIO) {
            T value = createDefault();
            ((ValueIOSerializable) value).deserialize(new Saved((Map<String, Object>) saved));
            return value;
        }
        return codec.codec().parse(JsonOps.INSTANCE, (JsonElement) saved).getOrThrow();
    }

    // Saved values by key; codec values are kept as their JSON.
    private record Saved(Map<String, Object> values) implements ValueOutput, ValueInput {
        public void putBoolean(String key, boolean value) { values.put(key, value); }
        public void putInt(String key, int value) { values.put(key, value); }
        public void putLong(String key, long value) { values.put(key, value); }
        public void putFloat(String key, float value) { values.put(key, value); }
        public void putDouble(String key, double value) { values.put(key, value); }
        public void putString(String key, String value) { values.put(key, value); }
        public void putIntArray(String key, int[] value) { values.put(key, value.clone()); }
        public <V> void store(String key, Codec<V> codec, V value) { values.put(key, codec.encodeStart(JsonOps.INSTANCE, value).getOrThrow()); }
        public boolean getBooleanOr(String key, boolean fallback) { return values.get(key) instanceof Boolean v ? v : fallback; }
        /**
         * Only a boxed value of the exact type matches, so a key written with putInt reads as the
         * fallback through getLongOr; the loader's NBT-backed input converts between numeric tags.
         */
        public int getIntOr(String key, int fallback) { return values.get(key) instanceof Integer v ? v : fallback; }
        public long getLongOr(String key, long fallback) { return values.get(key) instanceof Long v ? v : fallback; }
        public float getFloatOr(String key, float fallback) { return values.get(key) instanceof Float v ? v : fallback; }
        public double getDoubleOr(String key, double fallback) { return values.get(key) instanceof Double v ? v : fallback; }
        public String getStringOr(String key, String fallback) { return values.get(key) instanceof String v ? v : fallback; }
        public Optional<int[]> getIntArray(String key) { return values.get(key) instanceof int[] v ? Optional.of(v.clone()) : Optional.empty(); }
        public <V> Optional<V> read(String key, Codec<V> codec) {
            DataResult<V> result = values.get(key) instanceof JsonElement json ? codec.parse(JsonOps.INSTANCE, json) : null;
            return result == null || result.isError() ? Optional.empty() : Optional.of(result.getOrThrow());
        }
    }

    public static class Builder<T> {
        private final Supplier<T> defaultValue;
        private final boolean valueIO;
        private MapCodec<T> codec;
        private Predicate<? super T> shouldSerialize = value -> true;
        private boolean copyOnDeath;
        private StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec;

        private Builder(Supplier<T> defaultValue, boolean valueIO) {
            this.defaultValue = defaultValue;
            this.valueIO = valueIO;
        }

        public Builder<T> serialize(MapCodec<T> codec) {
            return serialize(codec, value -> true);
        }

        // Saved with the codec, but only while shouldSerialize accepts the value.
        public Builder<T> serialize(MapCodec<T> codec, Predicate<? super T> shouldSerialize) {
            this.codec = codec;
            this.shouldSerialize = shouldSerialize;
            return this;
        }

        public Builder<T> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        public Builder<T> sync(StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec) {
            this.syncCodec = syncCodec;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
