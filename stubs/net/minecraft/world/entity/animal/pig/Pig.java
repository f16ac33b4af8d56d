// Stand-in for the game's Pig: plain, only what b7_core calls.
package net.minecraft.world.entity.animal.pig;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Pig extends AgeableMob {
    /**
     * Always temperate; the game picks it by spawn biome.
     */
    private Holder<PigVariant> variant = PigVariant.TEMPERATE;

    public Pig(EntityType<? extends Pig> type, Level level) {
        super(type, level);
    }

    public Holder<PigVariant> getVariant() {
        return variant;
    }
}
