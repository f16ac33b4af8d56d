// Stand-in for the game's AbstractClientPlayer: plain, only what b7_core calls.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;

/** A player as the client sees it, with the skin it is drawn with. */
public class AbstractClientPlayer extends Player implements ClientAvatarEntity {
    private PlayerSkin skin = PlayerSkin.DEFAULT;

    public AbstractClientPlayer(ClientLevel level, UUID uuid, String name) {
        super(level, uuid, name);
    }

    @Override
    public PlayerSkin getSkin() {
        return skin;
    }

    public void setSkin(PlayerSkin skin) {
        this.skin = skin;
    }
}
