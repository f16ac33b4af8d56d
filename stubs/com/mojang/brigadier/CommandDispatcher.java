// Small replacement for Mojang's brigadier CommandDispatcher: only what b7_core calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the registered command trees and runs a command line against them: the words are matched
 * node by node (literals first, then arguments, backtracking on a dead end), nodes whose
 * requires() rejects the source are skipped, and the command of the last matched node runs.
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandSyntaxException[] failure = new CommandSyntaxException[1];
        CommandNode<S> target = match(root, reader, source, arguments, failure);
        if (target == null) {
            throw failure[0] != null ? failure[0] : new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return target.getCommand().run(new CommandContext<>(source, arguments));
    }

    private CommandNode<S> match(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments,
            CommandSyntaxException[] failure) {
        if (!reader.canRead()) {
            return node != root && node.getCommand() != null ? node : null;
        }
        if (node != root) {
            if (reader.peek() != ' ') return null;
            reader.skip();
        }
        int start = reader.getCursor();
        // Literals are tried before arguments, and the search backtracks into the arguments when a
        // literal leads nowhere. Brigadier tries only the literal when one matches the word, and
        // tries the arguments only when no literal does.
        for (CommandNode<S> child : node.orderedChildren()) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Object value;
            try {
                value = child.parse(reader);
            } catch (CommandSyntaxException e) {
                if (failure[0] == null) failure[0] = e;
                continue;
            }
            // A token must end at a space or at the end of the line.
            if (value == null || (reader.canRead() && reader.peek() != ' ')) continue;
            if (!child.isLiteral()) arguments.put(child.getName(), value);
            CommandNode<S> found = match(child, reader, source, arguments, failure);
            if (found != null) return found;
            if (!child.isLiteral()) arguments.remove(child.getName());
        }
        reader.setCursor(start);
        return null;
    }
}
