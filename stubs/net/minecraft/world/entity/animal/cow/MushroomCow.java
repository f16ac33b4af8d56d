// Stand-in for the game's MushroomCow: plain, only what b7_core calls.
package net.minecraft.world.entity.animal.cow;

import java.util.Locale;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MushroomCow extends AgeableMob {
    /**
     * Always RED; in the game lightning switches the variant.
     */
    private Variant variant = Variant.RED;

    public MushroomCow(EntityType<? extends MushroomCow> type, Level level) {
        super(type, level);
    }

    public Variant getVariant() {
        return variant;
    }

    public enum Variant {
        RED,
        BROWN;

        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
