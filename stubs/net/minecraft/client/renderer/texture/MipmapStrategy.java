// Stand-in for the game's MipmapStrategy: plain, only what b7_core calls.
package net.minecraft.client.renderer.texture;

/** How a sprite's mip levels are made; b7_core only carries the value over from sprite to sprite. */
public enum MipmapStrategy {
    /**
     * There are no constants here, unlike the game's enum, so only null can be held.
     */
    ;
}
