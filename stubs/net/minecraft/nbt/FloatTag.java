// Stand-in for the game's FloatTag: plain, only what b7_core calls.
package net.minecraft.nbt;

public record FloatTag(float value) implements NumericTag {
    public FloatTag copy() {
        return this;
    }

    public Number box() {
        return value;
    }
}
