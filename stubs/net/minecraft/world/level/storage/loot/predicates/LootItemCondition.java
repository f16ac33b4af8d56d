// Stand-in for the game's LootItemCondition: plain, only what b7_core calls.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.function.Predicate;

import net.minecraft.world.level.storage.loot.LootContext;

/** A condition a loot roll must pass. */
public interface LootItemCondition extends Predicate<LootContext> {
}
