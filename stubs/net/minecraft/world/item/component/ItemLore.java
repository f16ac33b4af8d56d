// Stand-in for the game's ItemLore: plain, only what b7_core calls.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines) {
    public ItemLore {
        lines = List.copyOf(lines);
    }
}
