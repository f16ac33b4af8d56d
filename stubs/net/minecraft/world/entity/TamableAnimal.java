// Stand-in for the game's TamableAnimal: plain, only what b7_core calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class TamableAnimal extends AgeableMob {
    /**
     * The game also keeps an owner; here only this flag.
     */
    private boolean tame;

    public TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean isTame() {
        return tame;
    }

    public void setTame(boolean tame) {
        this.tame = tame;
    }
}
