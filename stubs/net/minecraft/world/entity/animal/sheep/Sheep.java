// Stand-in for the game's Sheep: plain, only what b7_core calls.
package net.minecraft.world.entity.animal.sheep;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Sheep extends AgeableMob {
    /**
     * Always white and unsheared; the game rolls wool color at spawn.
     */
    private DyeColor color = DyeColor.WHITE;
    private boolean sheared;

    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
    }

    public DyeColor getColor() {
        return color;
    }

    public boolean isSheared() {
        return sheared;
    }
}
