// Stand-in for the game's ItemCooldowns: plain, only what b7_core calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

// Cooldowns per group (the item's id), counted in the owner's ticks.
public class ItemCooldowns {
    private final Map<Identifier, Integer> endTicks = new HashMap<>();
    private int tickCount;

    public Identifier getCooldownGroup(ItemStack stack) {
        // Always the item's id here; the game prefers the group named by a use-cooldown component.
        return BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    public boolean isOnCooldown(ItemStack stack) {
        Integer end = endTicks.get(getCooldownGroup(stack));
        return end != null && end > tickCount;
    }

    public void addCooldown(ItemStack stack, int ticks) {
        endTicks.put(getCooldownGroup(stack), tickCount + ticks);
    }

    public void removeCooldown(Identifier group) {
        endTicks.remove(group);
    }

    public void tick() {
        tickCount++;
        endTicks.values().removeIf(end -> end <= tickCount);
    }
}
