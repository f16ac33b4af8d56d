// Stand-in for the game's TestData: plain, only what b7_core calls.
package net.minecraft.gametest.framework;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;

/** How a game test is placed and run: environment, dimension, structure, tick limits and flags. */
public record TestData<EnvironmentType>(
        EnvironmentType environment,
        ResourceKey<Level> dimension,
        Identifier structure,
        int maxTicks,
        int setupTicks,
        boolean required,
        Rotation rotation,
        boolean manualOnly,
        int maxAttempts,
        int requiredSuccesses,
        boolean skyAccess,
        int padding) {
}
