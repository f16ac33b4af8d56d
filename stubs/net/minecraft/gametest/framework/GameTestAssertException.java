// Stand-in for the game's GameTestAssertException: plain, only what b7_core calls.
package net.minecraft.gametest.framework;

/** Thrown by GameTestHelper's assertions and fail(); the runner records it as the test's failure. */
public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
