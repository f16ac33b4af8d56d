// Stand-in for the game's Cow: plain, only what b7_core calls.
package net.minecraft.world.entity.animal.cow;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Cow extends AgeableMob {
    /**
     * Always temperate; the game picks it by spawn biome.
     */
    private Holder<CowVariant> variant = CowVariant.TEMPERATE;

    public Cow(EntityType<? extends Cow> type, Level level) {
        super(type, level);
    }

    public Holder<CowVariant> getVariant() {
        return variant;
    }
}
