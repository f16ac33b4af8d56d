// Stand-in for the game's AttributeModifier: plain, only what b7_core calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.Identifier;

public record AttributeModifier(Identifier id, double amount, Operation operation) {
    public enum Operation {
        ADD_VALUE,
        ADD_MULTIPLIED_BASE,
        ADD_MULTIPLIED_TOTAL
    }
}
