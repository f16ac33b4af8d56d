// Stand-in for the game's ClientAvatarEntity: plain, only what b7_core calls.
package net.minecraft.client.entity;

import net.minecraft.client.resources.PlayerSkin;

/** A player-like entity on the client, which knows its skin. */
public interface ClientAvatarEntity {
    PlayerSkin getSkin();
}
