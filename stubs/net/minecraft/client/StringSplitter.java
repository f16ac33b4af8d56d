// Stand-in for the game's StringSplitter: plain, only what b7_core calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/**
 * Breaks text into lines no wider than a limit: at every newline, and otherwise at the last space
 * that still fits; a word wider than the limit is broken between characters.
 */
public class StringSplitter {
    private final int charWidth;

    public StringSplitter(int charWidth) {
        this.charWidth = charWidth;
    }

    /** The style is not kept: the stand-in's lines are plain text. */
    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        List<FormattedText> lines = new ArrayList<>();
        for (String line : splitLines(text.getString(), maxWidth)) {
            lines.add(Component.literal(line));
        }
        return lines;
    }

    private List<String> splitLines(String text, int maxWidth) {
        // At least one character fits on every line, so splitting always makes progress.
        int maxChars = Math.max(1, maxWidth / charWidth);
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            while (rest.codePointCount(0, rest.length()) > maxChars) {
                int limit = rest.offsetByCodePoints(0, maxChars);
                int space = rest.lastIndexOf(' ', limit);
                if (space > 0) {
                    lines.add(rest.substring(0, space));
                    rest = rest.substring(space + 1);
                } else {
                    lines.add(rest.substring(0, limit));
                    rest = rest.substring(limit);
                }
            }
            lines.add(rest);
        }
        return lines;
    }

    public int width(String text) {
        // Every code point counts the same width here, whereas the game measures each glyph in its
        // style.
        return text.codePointCount(0, text.length()) * charWidth;
    }
}
