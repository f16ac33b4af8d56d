// Stand-in for the game's StringTag: plain, only what b7_core calls.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    public StringTag copy() {
        return this;
    }
}
