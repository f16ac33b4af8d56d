// Stand-in for the game's NumericTag: plain, only what b7_core calls.
package net.minecraft.nbt;

/** A number tag; NbtOps reads any of them as a Number. */
public interface NumericTag extends Tag {
    Number box();
}
