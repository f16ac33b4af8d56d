// Stand-in for the game's Horse: plain, only what b7_core calls.
package net.minecraft.world.entity.animal.equine;

import java.util.Locale;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Horse extends AgeableMob {
    /**
     * Both are fixed; the game rolls them at spawn from more colors and markings.
     */
    private Variant variant = Variant.WHITE;
    private Markings markings = Markings.NONE;

    public Horse(EntityType<? extends Horse> type, Level level) {
        super(type, level);
    }

    public Variant getVariant() {
        return variant;
    }

    public Markings getMarkings() {
        return markings;
    }

    public enum Variant {
        WHITE,
        BROWN;

        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public enum Markings {
        NONE,
        WHITE
    }
}
