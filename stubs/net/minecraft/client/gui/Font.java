// Stand-in for the game's Font: plain, only what b7_core calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** A fixed-width font: every character is 6 GUI pixels wide. */
public class Font {
    private static final int CHAR_WIDTH = 6;
    private final StringSplitter splitter = new StringSplitter(CHAR_WIDTH);

    public int width(FormattedText text) {
        return splitter.width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return splitter.width(textOf(text));
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (FormattedText line : splitter.splitLines(text, maxWidth, Style.EMPTY)) {
            lines.add(new Line(line.getString()));
        }
        return lines;
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    /** The characters of a line this font made (other sequences fall back to toString). */
    static String textOf(FormattedCharSequence text) {
        return text instanceof Line line ? line.text() : String.valueOf(text);
    }

    /** One laid-out line of plain text. */
    private record Line(String text) implements FormattedCharSequence {
    }
}
