// Stand-in for the game's TropicalFish: plain, only what b7_core calls.
package net.minecraft.world.entity.animal.fish;

import java.util.Locale;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class TropicalFish extends Mob {
    /**
     * All fixed; the game rolls pattern and both colors at spawn, from many more patterns.
     */
    private Pattern pattern = Pattern.KOB;
    private DyeColor baseColor = DyeColor.WHITE;
    private DyeColor patternColor = DyeColor.WHITE;

    public TropicalFish(EntityType<? extends TropicalFish> type, Level level) {
        super(type, level);
    }

    public Pattern getPattern() {
        return pattern;
    }

    public DyeColor getBaseColor() {
        return baseColor;
    }

    public DyeColor getPatternColor() {
        return patternColor;
    }

    public enum Pattern {
        KOB,
        SUNSTREAK;

        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
