/*
 * Keeps one scent registry per server level in a static identity map, created lazily by forLevel
 * and dropped when the level unloads or the server stops. add and upsertCarrier build a
 * ScentSource, reject it if its chunk is not loaded, and hand the rest to ScentIndex. query asks
 * the index for the strongest source in range, drawing on a candidate budget that beginTick
 * refills once per server tick. Side maps hold feed callbacks and the two-way link between a
 * carrier UUID and its published source id; the index is given sourceRemoved as its removal
 * callback. Running counters are reported through metrics.
 */
package de.ixvenia.dtccore.survival.scent;

import com.mojang.logging.LogUtils;

import de.ixvenia.dtccore.api.ScentFeedCallback;
import de.ixvenia.dtccore.api.ScentHandle;
import de.ixvenia.dtccore.api.ScentMetrics;
import de.ixvenia.dtccore.api.ScentReading;
import de.ixvenia.dtccore.config.ServerConfig;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Scent authority for one server level.
 *
 * <p>A source is visible to queries only after it has been stored by
 * {@link ScentIndex}. Every query has a range limit, a per-query candidate
 * limit and a per-tick candidate budget.</p>
 */
public final class ScentRegistry {
    /** Maximum sources retained by one registry chunk. */
    public static final int MAX_SOURCES_PER_CHUNK = 64;

    /** Maximum active candidates a single query may inspect. */
    public static final int MAX_CANDIDATES_PER_QUERY = 48;

    /** Maximum active candidates shared by all queries in one game tick. */
    public static final int MAX_CANDIDATES_PER_TICK = 2048;

    /** Maximum query range in blocks. */
    public static final double MAX_QUERY_RANGE = 128.0D;

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Keyed by object identity of the level; every static accessor synchronizes on this map
     * itself.
     */
    private static final Map<ServerLevel, ScentRegistry> REGISTRIES =
            new IdentityHashMap<>();

    private final ServerLevel level;
    private final ScentIndex index;
    /**
     * Sized from config once at construction, then refilled with the current config value each
     * time beginTick sees a new tick.
     */
    private final ScentQueryBudget candidateBudget = new ScentQueryBudget(
            ServerConfig.scentCandidateBudgetPerTick()
    );
    /**
     * Entries exist only for CARCASS sources, because add and upsertCarrier throw for any other
     * type with a callback.
     */
    private final Map<Long, ScentFeedCallback> feedCallbacks = new HashMap<>();
    /**
     * Carrier to source id; written together with the reverse map in upsertCarrier and cleared
     * together in sourceRemoved.
     */
    private final Map<UUID, Long> publishedCarrierSources = new HashMap<>();
    private final Map<Long, UUID> publishedSourceCarriers = new HashMap<>();
    /**
     * Starts at 1 because ScentSource rejects ids that are not positive.
     */
    private long nextSourceId = 1L;

    /**
     * Integer.MIN_VALUE makes the first beginTick call always reset, whatever the server tick
     * count is.
     */
    private int budgetTick = Integer.MIN_VALUE;
    private int queriesThisTick;
    private long totalQueries;
    private long totalCandidatesExamined;
    private long expiredSourcesRemoved;
    private long candidateLimitHits;
    private long candidateBudgetDenials;
    private long perChunkCapRejections;
    private long unloadedChunkRejections;
    private long chunkUnloadRemovals;
    private long carrierRemovals;
    private long pathRequests;

    private ScentRegistry(ServerLevel level) {
        this.level = level;
        // Per-chunk capacity comes from config; sourceRemoved keeps the callback and carrier maps
        // in step with the index.
        this.index = new ScentIndex(
                ServerConfig.scentSourcesPerChunk(),
                this::sourceRemoved
        );
    }

    /**
     * Creates the registry on first use, under the map lock so two threads cannot create two
     * registries for one level.
     */
    public static ScentRegistry forLevel(ServerLevel level) {
        Objects.requireNonNull(level, "level");
        synchronized (REGISTRIES) {
            return REGISTRIES.computeIfAbsent(level, ScentRegistry::new);
        }
    }

    /**
     * Returns null instead of creating, so event handlers never build a registry for a level
     * nobody has queried.
     */
    public static @Nullable ScentRegistry find(ServerLevel level) {
        synchronized (REGISTRIES) {
            return REGISTRIES.get(level);
        }
    }

    /**
     * Refills the budget of every registry whose level belongs to this server, using the server's
     * tick count.
     */
    static void beginServerTick(MinecraftServer server) {
        synchronized (REGISTRIES) {
            for (var entry : REGISTRIES.entrySet()) {
                if (entry.getKey().getServer() == server) {
                    entry.getValue().beginTick(server.getTickCount());
                }
            }
        }
    }

    /**
     * The map entry is removed under the lock, but clearing runs after the lock is released.
     */
    static void unloadLevel(ServerLevel level) {
        ScentRegistry removed;
        synchronized (REGISTRIES) {
            removed = REGISTRIES.remove(level);
        }
        if (removed != null) {
            removed.clear();
        }
    }

    /**
     * Removal goes through the iterator, since removing from the map during the for-each would
     * throw ConcurrentModificationException.
     */
    static void stopServer(MinecraftServer server) {
        synchronized (REGISTRIES) {
            var iterator = REGISTRIES.entrySet().iterator();
            while (iterator.hasNext()) {
                var entry = iterator.next();
                if (entry.getKey().getServer() == server) {
                    entry.getValue().clear();
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Adds a finite-volume scent source.
     *
     * <p>Sources in unloaded chunks and sources beyond the per-chunk capacity
     * are rejected and counted.</p>
     */
    public Optional<ScentHandle> add(
            ScentType type,
            Vec3 position,
            double strength,
            double maxRange,
            long lifetimeTicks,
            boolean outdoors,
            @Nullable UUID carrierId,
            @Nullable ScentFeedCallback feedCallback
    ) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(position, "position");
        // Returns empty before an id is allocated, so disabled or zero-strength requests use up no
        // ids.
        if (!ServerConfig.scentSystemEnabled() || strength <= 0.0D
                || lifetimeTicks <= 0L) {
            return Optional.empty();
        }
        // Thrown before any state changes, so a rejected call leaves the registry untouched.
        if (feedCallback != null && type != ScentType.CARCASS) {
            throw new IllegalArgumentException(
                    "Feed callbacks are supported only for CARCASS scents"
            );
        }

        long now = level.getGameTime();
        // The id is allocated before the chunk check, so a source rejected below still uses up an
        // id.
        long id = allocateId();
        ScentSource source = ScentSource.create(
                id, type, position.x(), position.y(), position.z(),
                strength, now, lifetimeTicks, outdoors,
                ServerConfig.rainScentMultiplier(), maxRange, carrierId
        );
        // getChunkNow gives only an already loaded chunk and null otherwise; it never loads or
        // generates one.
        LevelChunk chunk = level.getChunkSource().getChunkNow(
                source.chunkX(), source.chunkZ()
        );
        if (chunk == null) {
            unloadedChunkRejections++;
            return Optional.empty();
        }

        ScentIndex.AddResult result = index.add(source, now);
        // The index may drop expired sources while adding; those are counted whether or not this
        // source is accepted.
        expiredSourcesRemoved += result.expiredRemoved();
        if (!result.accepted()) {
            perChunkCapRejections++;
            return Optional.empty();
        }
        if (feedCallback != null) {
            feedCallbacks.put(id, feedCallback);
        }
        return Optional.of(new ScentHandle(id));
    }

    /**
     * Replaces the carrier's published source without changing its handle.
     *
     * <p>The method never creates a replacement outside a loaded chunk; while
     * the chunk is unloaded the existing handle, if any, is returned
     * unchanged and no chunk is loaded or generated.</p>
     */
    Optional<ScentHandle> upsertCarrier(
            ScentType type,
            Vec3 position,
            double strength,
            double maxRange,
            long lifetimeTicks,
            boolean outdoors,
            UUID carrierId,
            @Nullable ScentFeedCallback feedCallback
    ) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(carrierId, "carrierId");
        if (!ServerConfig.scentSystemEnabled() || strength <= 0.0D
                || lifetimeTicks <= 0L) {
            return Optional.empty();
        }
        if (feedCallback != null && type != ScentType.CARCASS) {
            throw new IllegalArgumentException(
                    "Feed callbacks are supported only for CARCASS scents"
            );
        }

        // A carrier seen before reuses its id, so callers keep one stable handle across refreshes;
        // a new carrier gets a fresh id.
        Long existingId = publishedCarrierSources.get(carrierId);
        long id = existingId == null ? allocateId() : existingId;
        long now = level.getGameTime();
        ScentSource source = ScentSource.create(
                id, type, position.x(), position.y(), position.z(),
                strength, now, lifetimeTicks, outdoors,
                ServerConfig.rainScentMultiplier(), maxRange, carrierId
        );
        LevelChunk chunk = level.getChunkSource().getChunkNow(
                source.chunkX(), source.chunkZ()
        );
        if (chunk == null) {
            unloadedChunkRejections++;
            // On rejection a known carrier still gets its earlier handle back, and a first-time
            // carrier gets empty.
            return existingId == null
                    ? Optional.empty()
                    : Optional.of(new ScentHandle(existingId));
        }

        ScentIndex.AddResult result = index.upsert(source, now);
        expiredSourcesRemoved += result.expiredRemoved();
        if (!result.accepted()) {
            perChunkCapRejections++;
            return existingId == null
                    ? Optional.empty()
                    : Optional.of(new ScentHandle(existingId));
        }

        // Both maps are written only after the index has accepted the source, so they never point
        // at an id the index refused.
        publishedCarrierSources.put(carrierId, id);
        publishedSourceCarriers.put(id, carrierId);
        // Every upsert replaces or drops the callback, so a carrier refreshed without a callback
        // loses its old one.
        if (feedCallback == null) {
            feedCallbacks.remove(id);
        } else {
            feedCallbacks.put(id, feedCallback);
        }
        return Optional.of(new ScentHandle(id));
    }

    public boolean remove(ScentHandle handle) {
        return index.remove(handle.id());
    }

    /**
     * Adds the number of sources the index removed for this carrier, which can be zero, to the
     * carrier removal counter.
     */
    public int removeCarrier(UUID carrierId) {
        int removed = index.removeCarrier(carrierId);
        carrierRemovals += removed;
        return removed;
    }

    public Optional<ScentReading> query(
            Vec3 position,
            double requestedRange
    ) {
        Objects.requireNonNull(position, "position");
        if (!ServerConfig.scentSystemEnabled()) {
            return Optional.empty();
        }

        // Refills the budget if no refill has happened yet for the current server tick; it does
        // nothing when beginTick has already run this tick.
        beginTick(level.getServer().getTickCount());
        queriesThisTick++;
        totalQueries++;
        // Clamped to at least 1 and at most the smaller of 128 and the configured maximum; with
        // config 96, a request of 500 gives 96 and a request of 0.2 gives 1.
        double range = Math.max(1.0D, Math.min(
                Math.min(MAX_QUERY_RANGE, ServerConfig.maximumScentRange()),
                requestedRange
        ));
        ScentIndex.SearchResult result = index.findStrongest(
                position.x(), position.y(), position.z(), range,
                level.getGameTime(), level.isRaining(),
                Math.min(MAX_CANDIDATES_PER_QUERY,
                        ServerConfig.scentCandidateLimit()),
                candidateBudget
        );
        totalCandidatesExamined += result.candidatesExamined();
        expiredSourcesRemoved += result.expiredRemoved();
        if (result.candidateLimitReached()) {
            candidateLimitHits++;
        }
        if (result.tickBudgetExhausted()) {
            candidateBudgetDenials++;
        }
        // No source means nothing scored within range, or the limits ran out before a match was
        // found.
        return result.source() == null
                ? Optional.empty()
                : Optional.of(toReading(result.source(), result.score()));
    }

    public Optional<ScentReading> lookup(ScentHandle handle) {
        // The index lookup may purge an expired entry, so the drop in size is counted as an
        // expiry; Math.max keeps the count from going negative.
        int sizeBefore = index.size();
        ScentSource source = index.lookup(handle.id(), level.getGameTime());
        expiredSourcesRemoved += Math.max(0, sizeBefore - index.size());
        if (source == null) {
            return Optional.empty();
        }
        return Optional.of(toReading(
                source,
                source.strengthAt(level.getGameTime(), level.isRaining())
        ));
    }

    /**
     * Executes a carcass feed callback only when the consumer is still present
     * in this level and the referenced source is a live carcass scent.
     */
    public Optional<ScentFeedCallback.Result> feed(
            ScentHandle handle,
            Mob consumer
    ) {
        // A consumer that is removed or in another level ends feeding with STOP, without looking
        // up the source.
        if (consumer.level() != level || consumer.isRemoved()) {
            return Optional.of(ScentFeedCallback.Result.STOP);
        }
        ScentSource source = index.lookup(handle.id(), level.getGameTime());
        if (source == null || source.type() != ScentType.CARCASS) {
            return Optional.empty();
        }
        ScentFeedCallback callback = feedCallbacks.get(handle.id());
        if (callback == null) {
            return Optional.empty();
        }
        ScentFeedCallback.Result result;
        // A callback that throws, or that returns null (the NullPointerException is caught here
        // too), is logged and treated as STOP.
        try {
            result = Objects.requireNonNull(
                    callback.onFeed(level, consumer, handle),
                    "Scent feed callback returned null"
            );
        } catch (RuntimeException exception) {
            LOGGER.error("DTC scent feed callback failed for source {}",
                    handle.id(), exception);
            return Optional.of(ScentFeedCallback.Result.STOP);
        }
        // A depleted source is removed, so later queries and lookups no longer find it.
        if (result == ScentFeedCallback.Result.SOURCE_DEPLETED) {
            remove(handle);
        }
        return Optional.of(result);
    }

    public ScentMetrics metrics() {
        // Refilling first means the per-tick figures describe the current tick, reading zero
        // queries if none have run yet.
        beginTick(level.getServer().getTickCount());
        return new ScentMetrics(index.size(), index.chunkCount(),
                queriesThisTick, candidateBudget.consumed(),
                candidateBudget.remaining(),
                totalQueries, totalCandidatesExamined,
                expiredSourcesRemoved, candidateLimitHits,
                candidateBudgetDenials, perChunkCapRejections,
                unloadedChunkRejections, chunkUnloadRemovals,
                carrierRemovals, pathRequests);
    }

    public void recordPathRequest() {
        pathRequests++;
    }

    void unloadChunk(int chunkX, int chunkZ) {
        chunkUnloadRemovals += index.removeChunk(chunkX, chunkZ);
    }

    /**
     * Runs at most once per tick value, resetting the query count and re-reading the configured
     * budget each time.
     */
    private void beginTick(int currentTick) {
        if (budgetTick == currentTick) {
            return;
        }
        budgetTick = currentTick;
        queriesThisTick = 0;
        candidateBudget.reset(ServerConfig.scentCandidateBudgetPerTick());
    }

    /**
     * Strength is recomputed at the current game time and weather, while score is passed through
     * from the search.
     */
    private ScentReading toReading(
            ScentSource source,
            double score
    ) {
        return new ScentReading(
                new ScentHandle(source.id()),
                source.type(),
                source.x(),
                source.y(),
                source.z(),
                source.strengthAt(level.getGameTime(), level.isRaining()),
                score,
                source.carrierId()
        );
    }

    private long allocateId() {
        // Throws once the counter reaches Long.MAX_VALUE or is no longer positive, instead of
        // handing out an id that ScentSource would reject.
        if (nextSourceId <= 0L || nextSourceId == Long.MAX_VALUE) {
            throw new IllegalStateException("Scent source id space exhausted");
        }
        return nextSourceId++;
    }

    /**
     * The two-argument remove drops the carrier entry only if it still maps to this id, so a newer
     * source for the same carrier keeps its mapping.
     */
    private void sourceRemoved(long sourceId) {
        feedCallbacks.remove(sourceId);
        UUID carrierId = publishedSourceCarriers.remove(sourceId);
        if (carrierId != null) {
            publishedCarrierSources.remove(carrierId, sourceId);
        }
    }

    /**
     * The budget is set to zero, so queries get no candidates until beginTick sees a new tick and
     * refills it.
     */
    private void clear() {
        index.clear();
        feedCallbacks.clear();
        publishedCarrierSources.clear();
        publishedSourceCarriers.clear();
        candidateBudget.reset(0);
    }
}
