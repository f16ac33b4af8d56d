// Stand-in for the game's TranslatableContents: plain, only what b7_core calls.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** A translation key with arguments; there are no language files, so its text is the key (with the args). */
public final class TranslatableContents implements ComponentContents {
    private final String key;
    private final List<Object> args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = Arrays.asList(args.clone());
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        // Returns a fresh copy, unlike the game, which hands back its own array.
        return args.toArray();
    }

    /** "key", or "key[arg1, arg2]" when there are arguments. */
    @Override
    public String text() {
        if (args.isEmpty()) return key;
        return key + args.stream()
                .map(arg -> arg instanceof FormattedText text ? text.getString() : String.valueOf(arg))
                .collect(Collectors.joining(", ", "[", "]"));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TranslatableContents contents && key.equals(contents.key) && args.equals(contents.args);
    }

    @Override
    public int hashCode() {
        return 31 * key.hashCode() + args.hashCode();
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + args + "}";
    }
}
