// Stand-in for the loader's ListenerKey: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.resource;

import net.minecraft.resources.Identifier;

// Names a reload listener of type T.
public record ListenerKey<T>(Identifier id) {
    public static <T> ListenerKey<T> create(Identifier id) {
        return new ListenerKey<>(id);
    }
}
