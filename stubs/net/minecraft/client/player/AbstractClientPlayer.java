// Stand-in for the game's AbstractClientPlayer: plain, only what b7_core calls.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;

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

    /**
     * How much the view narrows: while a bow is drawn, by up to 15 % at a full draw of 20 ticks;
     * the fov scale option weakens the effect.
     */
    public float getFieldOfViewModifier(boolean firstPerson, float fovScale) {
        // The game also changes this with flying and movement speed, and here only a drawn bow
        // narrows the view.
        float modifier = 1.0F;
        if (isUsingItem() && getUseItem().getItem() instanceof BowItem) {
            float draw = Math.min(1.0F, getTicksUsingItem() / 20.0F);
            modifier *= 1.0F - draw * draw * 0.15F;
        }
        return 1.0F + (modifier - 1.0F) * fovScale;
    }
}
