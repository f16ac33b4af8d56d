// Stand-in for the game's LootContext: plain, only what b7_core calls.
package net.minecraft.world.level.storage.loot;

import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;

/** The level, random source and parameters (origin, block state, tool, ...) a loot roll sees. */
public class LootContext {
    private final ServerLevel level;
    private final RandomSource random;
    private final Map<ContextKey<?>, Object> parameters;
    private final Identifier queriedLootTableId;

    public LootContext(ServerLevel level, RandomSource random, Map<ContextKey<?>, Object> parameters,
            Identifier queriedLootTableId) {
        this.level = level;
        this.random = random;
        this.parameters = Map.copyOf(parameters);
        this.queriedLootTableId = queriedLootTableId;
    }

    /** The id of the loot table being rolled. */
    public Identifier getQueriedLootTableId() {
        return queriedLootTableId;
    }

    public boolean hasParameter(ContextKey<?> key) {
        return parameters.containsKey(key);
    }

    /** The parameter's value, or null when the roll has none. */
    @SuppressWarnings("unchecked")
    public <T> T getOptional(ContextKey<T> key) {
        return (T) parameters.get(key);
    }

    public ServerLevel getLevel() {
        return level;
    }

    public RandomSource getRandom() {
        return random;
    }
}
