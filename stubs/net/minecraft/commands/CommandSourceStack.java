// Stand-in for the game's CommandSourceStack: plain, only what b7_core calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Who runs a command: server, level, position, the entity (null for the console), the permission
 * level, and where feedback goes. Success and failure messages are handed to the output consumer.
 */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Entity entity;
    private final int permissionLevel;
    private final Consumer<Component> output;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Entity entity,
            int permissionLevel, Consumer<Component> output) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /** broadcastToAdmins is accepted; the stand-in has no other operators to tell. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        output.accept(message.get());
    }

    public void sendFailure(Component message) {
        // This stub always forwards the message unchanged, while the game's source colours it red
        // and drops it when silent or when failures are not accepted.
        output.accept(message);
    }
}
