// Stand-in for the game's LongTag: plain, only what b7_core calls.
package net.minecraft.nbt;

public record LongTag(long value) implements NumericTag {
    public LongTag copy() {
        return this;
    }

    public Number box() {
        return value;
    }
}
