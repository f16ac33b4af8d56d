// Stand-in for the game's CompoundTag: plain, only what b7_core calls.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** A mutable map of named tags. */
public class CompoundTag implements Tag {
    /** Writes the tag tree into any format and reads it back (numbers keep their NBT kind where the format tells it). */
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CompoundTag input) {
            return DataResult.success(toOps(ops, input));
        }

        public <T> DataResult<CompoundTag> parse(DynamicOps<T> ops, T input) {
            return fromOps(ops, input).flatMap(tag -> tag instanceof CompoundTag compound
                    ? DataResult.success(compound) : DataResult.error(() -> "Not a compound tag: " + tag));
        }
    };

    private final Map<String, Tag> tags;

    public CompoundTag() {
        this.tags = new LinkedHashMap<>();
    }

    public CompoundTag(int expectedSize) {
        this.tags = new LinkedHashMap<>(Math.max(expectedSize, 1));
    }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag(tags.size());
        tags.forEach((key, value) -> copy.tags.put(key, value.copy()));
        return copy;
    }

    public Tag put(String key, Tag value) {
        return tags.put(key, value);
    }

    public void putString(String key, String value) {
        tags.put(key, new StringTag(value));
    }

    public void putInt(String key, int value) {
        tags.put(key, new IntTag(value));
    }

    public void putLong(String key, long value) {
        tags.put(key, new LongTag(value));
    }

    public void putDouble(String key, double value) {
        tags.put(key, new DoubleTag(value));
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public Set<String> keySet() {
        return tags.keySet();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public Optional<String> getString(String key) {
        return tags.get(key) instanceof StringTag tag ? Optional.of(tag.value()) : Optional.empty();
    }

    public String getStringOr(String key, String fallback) {
        return getString(key).orElse(fallback);
    }

    public Optional<CompoundTag> getCompound(String key) {
        return tags.get(key) instanceof CompoundTag tag ? Optional.of(tag) : Optional.empty();
    }

    /** A missing entry gives a new empty compound that is not added. */
    public CompoundTag getCompoundOrEmpty(String key) {
        return getCompound(key).orElseGet(CompoundTag::new);
    }

    public int getIntOr(String key, int fallback) {
        return tags.get(key) instanceof NumericTag tag ? tag.box().intValue() : fallback;
    }

    public long getLongOr(String key, long fallback) {
        return tags.get(key) instanceof NumericTag tag ? tag.box().longValue() : fallback;
    }

    public double getDoubleOr(String key, double fallback) {
        return tags.get(key) instanceof NumericTag tag ? tag.box().doubleValue() : fallback;
    }

    private static <T> T toOps(DynamicOps<T> ops, Tag tag) {
        if (tag instanceof CompoundTag compound) {
            Map<String, T> out = new LinkedHashMap<>();
            compound.tags.forEach((key, value) -> out.put(key, toOps(ops, value)));
            return ops.createMap(out);
        }
        if (tag instanceof ListTag list) {
            List<T> out = new ArrayList<>();
            for (Tag element : list) out.add(toOps(ops, element));
            return ops.createList(out);
        }
        if (tag instanceof StringTag string) return ops.createString(string.value());
        if (tag instanceof IntTag number) return ops.createInt(number.value());
        if (tag instanceof LongTag number) return ops.createLong(number.value());
        if (tag instanceof FloatTag number) return ops.createFloat(number.value());
        if (tag instanceof DoubleTag number) return ops.createDouble(number.value());
        // A byte is written as a boolean here, so a value such as 5 comes back as 1. The game
        // writes bytes as byte numbers. Any other tag kind throws here, while the game's
        // conversion covers every kind.
        if (tag instanceof ByteTag number) return ops.createBoolean(number.value() != 0);
        throw new IllegalArgumentException("Unknown tag " + tag);
    }

    private static <T> DataResult<Tag> fromOps(DynamicOps<T> ops, T input) {
        if (input instanceof Tag tag) return DataResult.success(tag.copy());
        DataResult<Map<String, T>> map = ops.getMap(input);
        if (map.isSuccess()) {
            CompoundTag compound = new CompoundTag();
            for (Map.Entry<String, T> entry : map.getOrThrow().entrySet()) {
                DataResult<Tag> value = fromOps(ops, entry.getValue());
                if (value.isError()) return value;
                compound.put(entry.getKey(), value.getOrThrow());
            }
            return DataResult.success(compound);
        }
        DataResult<List<T>> list = ops.getList(input);
        if (list.isSuccess()) {
            ListTag out = new ListTag();
            for (T element : list.getOrThrow()) {
                DataResult<Tag> value = fromOps(ops, element);
                if (value.isError()) return value;
                out.add(value.getOrThrow());
            }
            return DataResult.success(out);
        }
        DataResult<String> string = ops.getStringValue(input);
        if (string.isSuccess()) return DataResult.success(new StringTag(string.getOrThrow()));
        DataResult<Number> number = ops.getNumberValue(input);
        if (number.isSuccess()) {
            Number value = number.getOrThrow();
            if (value instanceof Long) return DataResult.success(new LongTag(value.longValue()));
            if (value instanceof Float) return DataResult.success(new FloatTag(value.floatValue()));
            if (value instanceof Double) return DataResult.success(new DoubleTag(value.doubleValue()));
            if (value instanceof Byte) return DataResult.success(new ByteTag(value.byteValue()));
            if (value instanceof Integer || value.doubleValue() == value.intValue()) {
                return DataResult.success(new IntTag(value.intValue()));
            }
            return DataResult.success(new DoubleTag(value.doubleValue()));
        }
        DataResult<Boolean> bool = ops.getBooleanValue(input);
        if (bool.isSuccess()) return DataResult.success(new ByteTag((byte) (bool.getOrThrow() ? 1 : 0)));
        return DataResult.error(() -> "Cannot read a tag from " + input);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && tags.equals(tag.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        // This prints the map's own form. The game prints a compound as SNBT.
        return tags.toString();
    }
}
