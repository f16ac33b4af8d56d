// Stand-in for the game's ContextKey: plain, only what b7_core calls.
package net.minecraft.util.context;

import net.minecraft.resources.Identifier;

/** A typed key for values in a context map; keys compare by identity. */
public class ContextKey<T> {
    private final Identifier name;

    public ContextKey(Identifier name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "<" + name + ">";
    }
}
