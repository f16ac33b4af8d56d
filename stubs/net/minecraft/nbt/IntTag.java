// Stand-in for the game's IntTag: plain, only what b7_core calls.
package net.minecraft.nbt;

public record IntTag(int value) implements NumericTag {
    public IntTag copy() {
        return this;
    }

    public int intValue() {
        return value;
    }

    public Number box() {
        return value;
    }
}
