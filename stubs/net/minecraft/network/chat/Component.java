// Stand-in for the game's Component: plain, only what b7_core calls.
package net.minecraft.network.chat;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

import java.util.List;

/** Text: contents (literal or translatable), a style and appended siblings. */
public interface Component extends FormattedText {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** A changeable copy with the same contents, style and siblings. */
    MutableComponent copy();

    /** The contents' text followed by the siblings' text. */
    @Override
    default String getString() {
        // Translatable parts add their key and bracketed arguments here; the game adds their
        // translation, or just the key.
        StringBuilder text = new StringBuilder(getContents().text());
        for (Component sibling : getSiblings()) text.append(sibling.getString());
        return text.toString();
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(new PlainTextContents(text));
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }

    static MutableComponent empty() {
        return literal("");
    }
}
