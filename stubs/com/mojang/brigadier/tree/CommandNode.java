// Small replacement for Mojang's brigadier CommandNode: only what b7_core calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * One node of a command tree: the root (no name), a literal word, or a named argument read by its
 * ArgumentType. Children are kept by name; registering a node with the name of an existing child
 * merges the two.
 */
public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Predicate<S> requirement;
    private Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, Predicate<S> requirement, Command<S> command) {
        this.name = name;
        this.type = type;
        this.requirement = requirement;
        this.command = command;
    }

    public String getName() {
        return name;
    }

    public boolean isLiteral() {
        return type == null;
    }

    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) {
            existing.command = node.command;
        }
        for (CommandNode<S> child : node.getChildren()) {
            existing.addChild(child);
        }
    }

    /** Literals first, then arguments, each in registration order. */
    public List<CommandNode<S>> orderedChildren() {
        // Registration order is kept within each group. Brigadier sorts a node's children by name,
        // with literals still ahead of arguments.
        List<CommandNode<S>> result = new ArrayList<>();
        for (CommandNode<S> child : children.values()) {
            if (child.isLiteral()) result.add(child);
        }
        for (CommandNode<S> child : children.values()) {
            if (!child.isLiteral()) result.add(child);
        }
        return result;
    }

    /**
     * Reads this node's token at the reader's cursor. A literal yields its own name, an argument
     * its parsed value; null when the literal does not match.
     */
    public Object parse(StringReader reader) throws CommandSyntaxException {
        if (type == null) {
            int start = reader.getCursor();
            String word = reader.readUnquotedString();
            if (word.equals(name)) return name;
            reader.setCursor(start);
            return null;
        }
        return type.parse(reader);
    }
}
