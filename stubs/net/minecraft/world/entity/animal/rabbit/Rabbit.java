// Stand-in for the game's Rabbit: plain, only what b7_core calls.
package net.minecraft.world.entity.animal.rabbit;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Rabbit extends AgeableMob {
    /**
     * Always BROWN; the game picks by biome, from more types.
     */
    private Variant variant = Variant.BROWN;

    public Rabbit(EntityType<? extends Rabbit> type, Level level) {
        super(type, level);
    }

    public Variant getVariant() {
        return variant;
    }

    public enum Variant {
        BROWN,
        WHITE
    }
}
