/*
 * Exposes FoodData's exhaustionLevel field through a generated getter that can be read from
 * outside.
 */
package de.ixvenia.dtccore.mixin;

import net.minecraft.world.food.FoodData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FoodData.class)
public interface FoodDataAccessor {

    @Accessor("exhaustionLevel")
    float dtcCore$getExhaustionLevel();
}
