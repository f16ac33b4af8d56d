// Stand-in for the game's Commands: plain, only what b7_core calls.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;

import net.minecraft.network.chat.Component;

/**
 * The server's command dispatcher and the builder helpers the mod registers its trees with.
 * The vanilla console command "stop" is registered here, so a console can end the server.
 */
public class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_OWNERS = 4;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        // Only stop is registered in this stub, while the game's Commands registers the full
        // vanilla command set.
        dispatcher.register(literal("stop")
                .requires(hasPermission(LEVEL_OWNERS))
                .executes(context -> {
                    context.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
                    context.getSource().getServer().halt(false);
                    return 1;
                }));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.hasPermission(level);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /**
     * Runs one command line (a leading '/' is dropped) for the source. A syntax or runtime error is
     * sent to the source as a failure; the result is the command's int result, 0 on failure.
     */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            // Only the message is sent here; the game also shows where in the line parsing failed.
            source.sendFailure(Component.literal(e.getMessage()));
            return 0;
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
            return 0;
        }
    }
}
