// Stand-in for the game's Property: plain, only what b7_core calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;

/** A named block state property with the value new states start with. */
public class Property<T> {
    private final String name;
    private final T defaultValue;

    /**
     * The game's properties hold no default; each block sets its default state itself.
     */
    public Property(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public T defaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return name;
    }

    public record Value<T>(Property<T> property, T value) {
        public String valueName() {
            return value instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT) : String.valueOf(value);
        }
    }
}
