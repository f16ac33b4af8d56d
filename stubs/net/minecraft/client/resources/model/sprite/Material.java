// Stand-in for the game's Material: plain, only what b7_core calls.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.resources.Identifier;

/** A texture in an atlas. */
public class Material {
    /** A material after stitching: the atlas and the sprite within it. */
    public record Baked(Identifier atlas, Identifier sprite) {
    }
}
