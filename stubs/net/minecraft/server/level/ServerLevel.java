// Stand-in for the game's ServerLevel: plain, only what b7_core calls.
package net.minecraft.server.level;

import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.tick.EntityTickEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;

/**
 * A server-side level of a MinecraftServer. Chunks are created on demand and count as loaded once
 * created (by a block write, getChunkAt, forcing or an entity added there) or while a player of
 * this level stands within 8 chunks.
 */
public class ServerLevel extends Level implements net.minecraft.world.level.WorldGenLevel {
    private static final int PLAYER_CHUNK_RADIUS = 8;

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final Set<Long> forcedChunks = new HashSet<>();
    private final GameRules gameRules = new GameRules();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    /** The clock time of the overworld: its day time. */
    public long getOverworldClockTime() {
        return getServer().overworld().getDayTime();
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public FeatureFlagSet enabledFeatures() {
        // Every feature flag counts as on here, while the game gives only the flags the world was
        // created with.
        return FeatureFlagSet.ALL;
    }

    /** The stand-in keeps no spawn protection or world border, so anyone may interact anywhere. */
    public boolean mayInteract(Entity entity, BlockPos pos) {
        return true;
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : liveEntities()) {
            if (entity instanceof ServerPlayer player) players.add(player);
        }
        return players;
    }

    public Iterable<Entity> getAllEntities() {
        return liveEntities();
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (!super.addFreshEntity(entity)) return false;
        chunkSource.getChunk(entity.getBlockX() >> 4, entity.getBlockZ() >> 4);
        return true;
    }

    // ---- chunks ----

    public LevelChunk getChunkAt(BlockPos pos) {
        return chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        if (chunkSource.isCreated(chunkX, chunkZ)) return true;
        for (ServerPlayer player : players()) {
            if (Math.abs((player.getBlockX() >> 4) - chunkX) <= PLAYER_CHUNK_RADIUS
                    && Math.abs((player.getBlockZ() >> 4) - chunkZ) <= PLAYER_CHUNK_RADIUS) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onBlockChanged(BlockPos pos) {
        chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** Forcing a chunk loads it; the stand-in never unloads chunks, so un-forcing only drops the mark. */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) {
        long key = new ChunkPos(chunkX, chunkZ).pack();
        if (forced) {
            chunkSource.getChunk(chunkX, chunkZ);
            return forcedChunks.add(key);
        }
        return forcedChunks.remove(key);
    }

    public boolean areEntitiesActuallyLoadedAndTicking(ChunkPos pos) {
        return hasChunk(pos.x(), pos.z());
    }

    // ---- effects: nothing to show on a stand-in server ----

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        return 0;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean overrideLimiter,
            boolean alwaysShow, double x, double y, double z, int count, double xDist, double yDist, double zDist,
            double speed) {
        return false;
    }

    // ---- ticking ----

    /** One tick: game and day time advance, every live entity ticks (then EntityTickEvent.Post), removed ones are dropped. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        // Day time always advances here, while the game holds it still when the daylight-cycle
        // game rule is off.
        dayTime++;
        // Every live entity ticks wherever it stands, while the game ticks only entities in chunks
        // that are loaded and ticking.
        for (Entity entity : liveEntities()) {
            if (entity.isRemoved()) continue;
            entity.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
        forgetRemovedEntities();
    }
}
