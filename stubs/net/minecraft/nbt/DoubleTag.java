// Stand-in for the game's DoubleTag: plain, only what b7_core calls.
package net.minecraft.nbt;

public record DoubleTag(double value) implements NumericTag {
    public DoubleTag copy() {
        return this;
    }

    public Number box() {
        return value;
    }
}
