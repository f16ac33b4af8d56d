// Stand-in for the game's ExperienceOrb: plain, only what b7_core calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
    private final int value;
    // How many orbs of this value have merged into this one.
    private int count = 1;

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        super(EntityTypes.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    // A player touches the orb: on the server one of its merged orbs goes to the player, and the orb
    // is gone when none is left. The stand-in keeps no experience on players, so the value goes nowhere.
    public void playerTouch(Player player) {
        if (level().isClientSide()) return;
        // There is no takeXpDelay wait or mending repair here, unlike the game.
        player.take(this, 1);
        if (--count <= 0) discard();
    }
}
