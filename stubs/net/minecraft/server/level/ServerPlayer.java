// Stand-in for the game's ServerPlayer: plain, only what b7_core calls.
package net.minecraft.server.level;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    private boolean disconnected;

    // A player with a fresh UUID, named after its first eight digits.
    public ServerPlayer(MinecraftServer server, ServerLevel level) {
        this(server, level, UUID.randomUUID());
    }

    private ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid) {
        this(server, level, uuid, uuid.toString().substring(0, 8));
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public GameType gameMode() {
        return gameMode.getGameModeForPlayer();
    }

    public boolean setGameMode(GameType gameType) {
        return gameMode.changeGameModeForPlayer(gameType);
    }

    @Override
    public boolean isCreative() {
        return gameMode() == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode() == GameType.SPECTATOR;
    }

    // Whether the game mode keeps the player from changing the block (spectators always; adventure
    // players unless they may build).
    public boolean blockActionRestricted(Level level, BlockPos pos, GameType gameType) {
        if (gameType == GameType.SPECTATOR) return true;
        // Adventure players are held back only by the mayBuild ability here, while the game also
        // lets them break a block that their held item's can-break rule allows.
        return gameType == GameType.ADVENTURE && !getAbilities().mayBuild;
    }

    // The text goes to the client's action bar (onto the connection's sent packets).
    public void sendOverlayMessage(Component message) {
        connection.send(new ClientboundSetActionBarTextPacket(message));
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    // The connection closes; the server's player list is left to whoever runs the server.
    public void disconnect() {
        this.disconnected = true;
    }
}
