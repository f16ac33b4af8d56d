// Stand-in for the game's EntityArgument: plain, only what b7_core calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player argument. The token is kept as written and resolved when the command runs: "@s" is the
 * source's own player, "@p" the online player nearest to the source, anything else a player name
 * or UUID.
 */
public class EntityArgument implements ArgumentType<String> {
    private EntityArgument() {
    }

    public static EntityArgument player() {
        return new EntityArgument();
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        // A single unquoted word is read, so selector options in brackets and selectors such as @a
        // or @e are not parsed as the game's EntityArgument parses them.
        String token = reader.readUnquotedString();
        if (token.isEmpty()) {
            throw new CommandSyntaxException("Expected a player");
        }
        return token;
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        String token = context.getArgument(name, String.class);
        CommandSourceStack source = context.getSource();
        ServerPlayer found = null;
        if (token.equals("@s")) {
            found = source.getPlayerOrException();
        } else if (token.equals("@p")) {
            double best = Double.MAX_VALUE;
            for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                double distance = player.position().distanceToSqr(source.getPosition());
                if (player.level() == source.getLevel() && distance < best) {
                    best = distance;
                    found = player;
                }
            }
        } else {
            found = source.getServer().getPlayerList().getPlayerByName(token);
            if (found == null) {
                try {
                    found = source.getServer().getPlayerList().getPlayer(UUID.fromString(token));
                } catch (IllegalArgumentException notAUuid) {
                    found = null;
                }
            }
        }
        if (found == null) {
            throw new CommandSyntaxException("No player was found");
        }
        return found;
    }
}
