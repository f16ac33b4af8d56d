// Stand-in for the game's AvatarRenderState: plain, only what b7_core calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.resources.PlayerSkin;

/** Adds the skin a player-like entity is drawn with. */
public class AvatarRenderState extends HumanoidRenderState {
    public PlayerSkin skin = PlayerSkin.DEFAULT;
}
