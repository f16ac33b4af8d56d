/*
 * Wraps the day-time read that getTimeOfDay uses and passes it through B7CoreRegeln.linear before
 * the sun angle is computed from it.
 */
package de.ixvenia.dtccore.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.ixvenia.dtccore.B7CoreRegeln;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The day time read for the sun's position, which drives the sky and the day cycle, is mapped
 * onto the world's daylight hours; the stored day time keeps counting unchanged.
 */
@Mixin(Level.class)
abstract class LevelDaylightHoursMixin {
    /**
     * require and allow of 1 demand exactly one getDayTime call in getTimeOfDay, so loading fails
     * if vanilla adds or drops such a call.
     */
    @WrapOperation(
            method = "getTimeOfDay(F)F",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getDayTime()J"),
            require = 1,
            allow = 1)
    private long dtcCore$daylightHours(Level level, Operation<Long> original) {
        return B7CoreRegeln.linear(original.call(level));
    }
}
