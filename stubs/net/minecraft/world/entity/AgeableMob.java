// Stand-in for the game's AgeableMob: plain, only what b7_core calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class AgeableMob extends Mob {
    // Below zero: a baby that grows up when the age reaches zero.
    private int age;

    public AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    public void setAge(int age) {
        // Only the field changes here; the game also syncs the baby flag.
        this.age = age;
    }

    @Override
    public boolean isBaby() {
        return age < 0;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (age < 0) age++;
        else if (age > 0) age--;
    }
}
