// Stand-in for the game's Llama: plain, only what b7_core calls.
package net.minecraft.world.entity.animal.equine;

import java.util.Locale;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Llama extends AgeableMob {
    /**
     * Always CREAMY; the game picks one of four at spawn.
     */
    private Variant variant = Variant.CREAMY;

    public Llama(EntityType<? extends Llama> type, Level level) {
        super(type, level);
    }

    public Variant getVariant() {
        return variant;
    }

    public enum Variant {
        CREAMY,
        BROWN;

        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
