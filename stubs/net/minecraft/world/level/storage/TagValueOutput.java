// Stand-in for the game's TagValueOutput: plain, only what the host's entity save needs.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;

/** Writes saved values into a CompoundTag (codec values through NbtOps). */
public class TagValueOutput implements ValueOutput {
    private final CompoundTag tag = new CompoundTag();

    public CompoundTag buildResult() {
        return tag;
    }

    public void putBoolean(String key, boolean value) {
        tag.put(key, new ByteTag((byte) (value ? 1 : 0)));
    }

    public void putInt(String key, int value) {
        tag.putInt(key, value);
    }

    public void putLong(String key, long value) {
        tag.putLong(key, value);
    }

    public void putFloat(String key, float value) {
        tag.put(key, new FloatTag(value));
    }

    public void putDouble(String key, double value) {
        tag.putDouble(key, value);
    }

    public void putString(String key, String value) {
        tag.putString(key, value);
    }

    public void putIntArray(String key, int[] value) {
        // Written as a ListTag of IntTag here; the game writes an IntArrayTag.
        ListTag list = new ListTag();
        for (int element : value) list.add(new IntTag(element));
        tag.put(key, list);
    }

    public <T> void store(String key, Codec<T> codec, T value) {
        // An encoding error throws here; the game reports it and writes nothing for the key.
        tag.put(key, codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow());
    }
}
