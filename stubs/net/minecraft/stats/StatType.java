// Stand-in for the game's StatType: plain, only what b7_core calls.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

/** A kind of statistic counted per value (an item, a block ...); one Stat per value. */
public class StatType<T> {
    private final String name;
    private final Map<T, Stat<T>> stats = new HashMap<>();

    public StatType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Stat<T> get(T value) {
        synchronized (stats) {
            return stats.computeIfAbsent(value, key -> new Stat<>(this, key));
        }
    }
}
