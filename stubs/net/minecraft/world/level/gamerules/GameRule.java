// Stand-in for the game's GameRule: plain, only what b7_core calls.
package net.minecraft.world.level.gamerules;

/** A named game rule with its default value. */
public final class GameRule<T> {
    private final String name;
    private final T defaultValue;

    GameRule(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public T defaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return name;
    }
}
