// Stand-in for the game's Pufferfish: plain, only what b7_core calls.
package net.minecraft.world.entity.animal.fish;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Pufferfish extends Mob {
    // 0 deflated up to 2 fully puffed.
    private int puffState;

    public Pufferfish(EntityType<? extends Pufferfish> type, Level level) {
        super(type, level);
    }

    /**
     * Always 0 here; the game puffs the fish up near threats.
     */
    public int getPuffState() {
        return puffState;
    }
}
