// Stand-in for the game's Salmon: plain, only what b7_core calls.
package net.minecraft.world.entity.animal.fish;

import java.util.Locale;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Salmon extends Mob {
    /**
     * Always MEDIUM; the game picks a size at spawn.
     */
    private Variant variant = Variant.MEDIUM;

    public Salmon(EntityType<? extends Salmon> type, Level level) {
        super(type, level);
    }

    public Variant getVariant() {
        return variant;
    }

    public enum Variant {
        SMALL,
        MEDIUM,
        LARGE;

        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
