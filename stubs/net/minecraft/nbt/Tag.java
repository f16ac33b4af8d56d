// Stand-in for the game's Tag: plain, only what b7_core calls.
package net.minecraft.nbt;

/** An NBT value. */
public interface Tag {
    /** A deep copy for mutable tags, the tag itself for immutable values. */
    Tag copy();
}
