// Stand-in for the game's BuiltinTestFunctions: plain, only what b7_core calls.
package net.minecraft.gametest.framework;

import java.util.function.Consumer;

/**
 * In the game, ALWAYS_PASS is a registry key for the function, not the function itself.
 */
public class BuiltinTestFunctions {
    /** A test function that passes at once. */
    public static final Consumer<GameTestHelper> ALWAYS_PASS = GameTestHelper::succeed;
}
