// Stand-in for the game's NbtOps: plain, only what b7_core calls.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Codec format over NBT tags. Booleans are byte tags. */
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    public Tag createBoolean(boolean value) {
        return new ByteTag((byte) (value ? 1 : 0));
    }

    public Tag createInt(int value) {
        return new IntTag(value);
    }

    public Tag createLong(long value) {
        return new LongTag(value);
    }

    public Tag createFloat(float value) {
        return new FloatTag(value);
    }

    public Tag createDouble(double value) {
        return new DoubleTag(value);
    }

    public Tag createString(String value) {
        return new StringTag(value);
    }

    public Tag createList(List<Tag> values) {
        ListTag list = new ListTag();
        list.addAll(values);
        return list;
    }

    public Tag createMap(Map<String, Tag> values) {
        CompoundTag tag = new CompoundTag(values.size());
        values.forEach(tag::put);
        return tag;
    }

    /**
     * In this stub any number whose int value is nonzero reads as true, while the game's NbtOps
     * keeps the library default, which tests number.byteValue(), so an int tag of 256 reads as
     * false there.
     */
    public DataResult<Boolean> getBooleanValue(Tag input) {
        if (input instanceof NumericTag tag) return DataResult.success(tag.box().intValue() != 0);
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    public DataResult<Number> getNumberValue(Tag input) {
        if (input instanceof NumericTag tag) return DataResult.success(tag.box());
        return DataResult.error(() -> "Not a number: " + input);
    }

    public DataResult<String> getStringValue(Tag input) {
        if (input instanceof StringTag tag) return DataResult.success(tag.value());
        return DataResult.error(() -> "Not a string: " + input);
    }

    public DataResult<List<Tag>> getList(Tag input) {
        if (input instanceof ListTag list) return DataResult.success(List.copyOf(list));
        return DataResult.error(() -> "Not a list: " + input);
    }

    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag tag)) return DataResult.error(() -> "Not a map: " + input);
        Map<String, Tag> out = new LinkedHashMap<>();
        for (String key : tag.keySet()) out.put(key, tag.get(key));
        return DataResult.success(out);
    }
}
