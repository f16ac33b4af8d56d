// Stand-in for the game's Stat: plain, only what b7_core calls.
package net.minecraft.stats;

/** One counted statistic: its type and the value it counts for. */
public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    public Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public StatType<T> getType() {
        return type;
    }

    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return type.getName() + ":" + value;
    }
}
