// Stand-in for the game's InteractionResult: plain, only what b7_core calls.
package net.minecraft.world;

/**
 * A class with named constants here; in the game InteractionResult is a sealed interface whose
 * Success results carry more detail.
 */
public final class InteractionResult {
    public static final InteractionResult PASS = new InteractionResult("pass");
    public static final InteractionResult SUCCESS_SERVER = new InteractionResult("success_server");

    private final String name;

    private InteractionResult(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
