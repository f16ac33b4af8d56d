// Stand-in for the game's PlayerSkin: plain, only what b7_core calls.
package net.minecraft.client.resources;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;

/** A player's skin: the body texture and the arm width it is made for. */
public record PlayerSkin(Texture body, PlayerModelType model) {
    /** The skin a player has until another is set: the wide default skin. */
    public static final PlayerSkin DEFAULT = new PlayerSkin(
            new Texture(Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png")),
            PlayerModelType.WIDE);

    public record Texture(Identifier texturePath) {
    }
}
