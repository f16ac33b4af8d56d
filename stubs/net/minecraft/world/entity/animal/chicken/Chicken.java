// Stand-in for the game's Chicken: plain, only what b7_core calls.
package net.minecraft.world.entity.animal.chicken;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Chicken extends AgeableMob {
    /**
     * Always temperate; the game picks it by spawn biome.
     */
    private Holder<ChickenVariant> variant = ChickenVariant.TEMPERATE;

    public Chicken(EntityType<? extends Chicken> type, Level level) {
        super(type, level);
    }

    public Holder<ChickenVariant> getVariant() {
        return variant;
    }
}
