// Stand-in for the game's TagValueInput: plain, only what the host's entity load needs.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

/** Reads saved values back from a CompoundTag; absent or mistyped keys give the fallback. */
public class TagValueInput implements ValueInput {
    private final CompoundTag tag;

    public TagValueInput(CompoundTag tag) {
        this.tag = tag;
    }

    private Number number(String key) {
        return tag.get(key) instanceof NumericTag value ? value.box() : null;
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        Number value = number(key);
        return value == null ? fallback : value.intValue() != 0;
    }

    public int getIntOr(String key, int fallback) {
        return tag.getIntOr(key, fallback);
    }

    public long getLongOr(String key, long fallback) {
        return tag.getLongOr(key, fallback);
    }

    public float getFloatOr(String key, float fallback) {
        Number value = number(key);
        return value == null ? fallback : value.floatValue();
    }

    public double getDoubleOr(String key, double fallback) {
        return tag.getDoubleOr(key, fallback);
    }

    public String getStringOr(String key, String fallback) {
        return tag.getStringOr(key, fallback);
    }

    public Optional<int[]> getIntArray(String key) {
        // Reads a ListTag of numbers here, the form TagValueOutput writes; the game keeps int
        // arrays as an IntArrayTag.
        if (!(tag.get(key) instanceof ListTag list)) return Optional.empty();
        int[] values = new int[list.size()];
        for (int i = 0; i < values.length; i++) values[i] = ((NumericTag) list.get(i)).box().intValue();
        return Optional.of(values);
    }

    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag value = tag.get(key);
        if (value == null) return Optional.empty();
        DataResult<T> result = codec.parse(NbtOps.INSTANCE, value);
        // A parse error only gives empty here; the game also reports it to its problem reporter.
        return result.isError() ? Optional.empty() : Optional.of(result.getOrThrow());
    }
}
