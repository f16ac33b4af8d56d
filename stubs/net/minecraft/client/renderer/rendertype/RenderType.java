// Stand-in for the game's RenderType: plain, only what b7_core calls.
package net.minecraft.client.renderer.rendertype;

import java.util.Objects;

import net.minecraft.resources.Identifier;

/** How geometry is drawn: a named kind plus the texture it samples. Compared by value. */
public final class RenderType {
    private final String name;
    private final Identifier texture;

    RenderType(String name, Identifier texture) {
        this.name = name;
        this.texture = texture;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RenderType type && type.name.equals(name) && Objects.equals(type.texture, texture);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + Objects.hashCode(texture);
    }

    @Override
    public String toString() {
        return name + "[" + texture + "]";
    }
}
