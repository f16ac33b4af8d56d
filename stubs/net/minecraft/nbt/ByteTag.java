// Stand-in for the game's ByteTag: plain, only what b7_core calls.
package net.minecraft.nbt;

public record ByteTag(byte value) implements NumericTag {
    public ByteTag copy() {
        return this;
    }

    public Number box() {
        return value;
    }
}
