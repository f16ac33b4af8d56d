// Stand-in for the game's Style: plain, only what b7_core calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.Objects;

/** The colour of a component (immutable); EMPTY has none. */
public final class Style {
    public static final Style EMPTY = new Style(null);

    private final ChatFormatting color;

    private Style(ChatFormatting color) {
        this.color = color;
    }

    /** Null when no colour is set. */
    public ChatFormatting color() {
        return color;
    }

    public Style applyFormat(ChatFormatting format) {
        // Any format becomes the colour; the game sets flags like bold, and RESET clears the
        // style.
        return new Style(format);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Style style && color == style.color;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(color);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + "}";
    }
}
