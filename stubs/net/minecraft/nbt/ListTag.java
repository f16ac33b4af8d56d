// Stand-in for the game's ListTag: plain, only what b7_core calls.
package net.minecraft.nbt;

import java.util.ArrayList;

/** A list of tags (NbtOps writes codec lists as this). */
public class ListTag extends ArrayList<Tag> implements Tag {
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : this) copy.add(tag.copy());
        return copy;
    }
}
